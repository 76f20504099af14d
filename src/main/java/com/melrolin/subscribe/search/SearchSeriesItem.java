/*
 * A search result row for one series. bind fills the row from a SearchSeries, and clicks on the
 * row, its description or its subscribe button report sponsored-content events through
 * CampaignsAnalytics. The same view can be bound again to another series, so mSeries and
 * mTrackImpressions carry state across binds. Subscribing updates the model, the optional
 * listener, the button and SubscribeUtils in one call.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrolin.R;
import com.melrolin.adapters.ImageLazy;
import com.melrolin.campaigns.CampaignsAnalytics;
import com.melrolin.subscribe.SubscribeUtils;
import com.melrolin.utils.AnimationsUtils;

public class SearchSeriesItem extends FrameLayout {

    @Bind(R.id.image) ImageView mImage;
    @Bind(R.id.subscribe_button) public View mSubscribeButton;
    @Bind(R.id.title) TextView mTitle;
    @Bind(R.id.description) TextView mDescription;
    @Bind(R.id.sponsored_content_label) TextView mSponsoredContentLabel;

    private SearchSeries mSeries;
    @Nullable private SubscribeUtils.SubscribeListener mSubscribeListener;
    private boolean mTrackImpressions;

    public SearchSeriesItem(@NonNull Context context) {
        super(context);
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.listitem_search_series, this));
    }

    public void bind(@NonNull SearchSeries series) {
        // A first bind, or a series that is not equal by SearchSeries.equals, rearms impression
        // tracking. Binding sponsored series A, then A again, then B logs impressions only for the
        // first A and for B.
        boolean bind = mSeries == null || !mSeries.equals(series);
        if (bind) {
            mTrackImpressions = true;
        }
        mSeries = series;
        mTitle.setText(series.title);
        mDescription.setText(series.description);
        // INVISIBLE rather than GONE keeps the button's space, so the row does not shift once
        // subscribed.
        mSubscribeButton.setVisibility(series.isSubscribed ? View.INVISIBLE : View.VISIBLE);
        mSubscribeButton.setTag(series.url);

        // Load list item image
        ImageLazy.getInstance(getContext()).submit(
                new ImageLazy.ListItemImageLoader(series.imageUrl, mImage, getContext()));

        boolean isSponsored = series.isSponsoredContent();
        mSponsoredContentLabel.setVisibility(isSponsored ? View.VISIBLE : View.GONE);
        if (isSponsored && (mTrackImpressions || bind)) {
            CampaignsAnalytics.searchSponsoredContentImpression(series);
            mTrackImpressions = false;
        }

        // The listener is replaced on each bind and reads mSeries when clicked, so it reports
        // whichever series is bound at that moment.
        setOnClickListener(view -> trackContentClick());
    }

    @OnClick(R.id.description) void showDescription() {
        Toast.makeText(getContext(), mDescription.getText(), Toast.LENGTH_LONG).show();
        trackContentClick();
    }

    @OnClick(R.id.subscribe_button) void subscribe() {
        // mSeries must already be set by bind; the flag is set on the model object itself, so a
        // later bind of the same object hides the button.
        mSeries.isSubscribed = true;
        if (mSubscribeListener != null) {
            mSubscribeListener.onSubscribe(mSeries.url, true);
        }
        AnimationsUtils.fadeOut(mSubscribeButton, View.INVISIBLE);
        SubscribeUtils.subscribe(getContext().getApplicationContext(), mSeries.url);
        if (mSeries.isSponsoredContent()) {
            CampaignsAnalytics.searchSponsoredContentSubscribe(mSeries);
        }
    }

    private void trackContentClick() {
        if (mSeries != null && mSeries.isSponsoredContent()) {
            CampaignsAnalytics.searchSponsoredContentClick(mSeries);
        }
    }

    public void setSubscribeListener(@Nullable SubscribeUtils.SubscribeListener listener) {
        mSubscribeListener = listener;
    }
}
