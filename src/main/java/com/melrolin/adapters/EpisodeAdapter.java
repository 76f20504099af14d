/*
 * Binds rows of an episode cursor to list items. newView inflates a row and stores its child views
 * in a ViewHolder tag. bindView reads the episode and channel columns, picks a title color from
 * the queue and listened flags, fades the publish-time color with the episode's age, and shows a
 * download icon for queued episodes. Theme colors and the downloading label are resolved once in
 * the constructor, and channel icons are handed to the shared ImageLazy loader, which fills them
 * in off the main thread.
 */
package com.melrolin.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melrolin.Filter;
import com.melrolin.R;
import com.melrolin.customviews.ImageViewTintBodyText2Color;
import com.melrolin.utils.DateTimeUtils;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;
import com.melrolin.utils.TimeFormatter;
import com.melrolin.utils.UiUtils;

public class EpisodeAdapter extends CursorAdapter {
    private final int colorPrimary;
    private final int colorListened;
    private final int colorAccent;
    private final int colorDownloading;
    private final int colorDownloaded;
    private final int colorDownloadedListened;
    private final int colorMetadata;
    /**
     * Localized downloading label; updateDownloadStatus compares the ep_error text against it to
     * tell an active download from any other status text.
     */
    private final String DOWNLOAD_STATUS_DOWNLOADING;
    private Context mContext;
    private ImageLazy mImageLazy;
    private TimeFormatter mTimeFormatter;

    public EpisodeAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        // The adapter and the image jobs keep only the application context; theme attributes below
        // are read from the caller's context, whose theme they depend on.
        mContext = context.getApplicationContext();

        initTimeFormatter();

        colorAccent = UiUtils.attributeToColor(context, R.attr.colorAccent);

        colorDownloading = UiUtils.attributeToColor(context, R.attr.themedDownloadAccentTextColor);
        // Downloaded and downloading titles share one theme color.
        colorDownloaded  = colorDownloading;

        colorDownloadedListened = UiUtils.attributeToColor(context, R.attr.themedDownloadListenedAccentTextColor);

        colorPrimary = UiUtils.attributeToColor(context, R.attr.themedBodyText1Color);

        colorListened = UiUtils.attributeToColor(context, R.attr.themedBodyText3Color);

        colorMetadata = UiUtils.attributeToColor(context, R.attr.themedBodyText2Color);

        mImageLazy = ImageLazy.getInstance(mContext);
        DOWNLOAD_STATUS_DOWNLOADING = context.getString(R.string.downloading);
    }

    /**
     * The icon shows only for queued episodes whose status text is empty or equals the downloading
     * label. The label tints it with the download color and empty text tints it with the metadata
     * color; any other text hides it. E.g. bQueue true and text null gives a visible icon with the
     * metadata tint.
     */
    private void updateDownloadStatus(ViewHolder viewHolder, boolean bQueue, String downloadProgressPerc) {
        boolean bDownloading = DOWNLOAD_STATUS_DOWNLOADING.equals(downloadProgressPerc);
        boolean bShowDownloadStatus = bQueue && (TextUtils.isEmpty(downloadProgressPerc) || bDownloading);

        if (bShowDownloadStatus) {
            if (bDownloading) {
                viewHolder.metadataDownloadIcon.tint(colorDownloading);
            } else {
                viewHolder.metadataDownloadIcon.tint(colorMetadata);
            }
            viewHolder.metadataDownloadIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.metadataDownloadIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView set this tag, so every recycled row already carries its ViewHolder.
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // A null title becomes empty text, never a Java null or the word "null".
        String lEpisodeTitle = cursor.isNull(cursor.getColumnIndex("ep_title")) ? "" : cursor.getString(cursor.getColumnIndex("ep_title"));
        boolean isEpisodeVideo = cursor.getShort(cursor.getColumnIndex("ep_isvideo")) == 1;
        long lEpQueue = cursor.getLong(cursor.getColumnIndex("ep_queue"));
        int lEpListened = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        String lChannelImageUrl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
        long lEpPubtime = cursor.getLong(cursor.getColumnIndex("ep_pubtime"));
        // Any positive ep_splaylist value counts as set, and is later shown as a bullet before the
        // time.
        boolean lEpSPlaylist = cursor.getLong(cursor.getColumnIndex("ep_splaylist")) > 0;
        long lEpDuration = cursor.getLong(cursor.getColumnIndex("ep_dur"));
        String lEpErrorMsg = cursor.getString(cursor.getColumnIndex("ep_error"));

        // The loader tags the icon view with this URL, so a result that arrives after the row was
        // rebound to another channel is dropped.
        mImageLazy.submit(new ImageLazy.ListItemImageLoader(lChannelImageUrl, viewHolder.icon, mContext));

        boolean bEpListened = lEpListened > 0;
        boolean bQueue = lEpQueue > 0;

        int titleColorResource;

        // Queued episodes use the download colors and other episodes use the body text colors;
        // within each pair, a listened episode takes the listened variant.
        if (bQueue) {
            titleColorResource = (bEpListened) ? this.colorDownloadedListened : this.colorDownloaded;
        } else {
            titleColorResource = (bEpListened) ? this.colorListened : this.colorPrimary;
        }

        viewHolder.title.setTextColor(titleColorResource);

        if (isEpisodeVideo) {
            lEpisodeTitle = Phrase.from(mContext, R.string.podcast_list_item_video_title)
                    .put("episode_title", lEpisodeTitle)
                    .format().toString();
        }

        // Metadata time
        String epTime = mTimeFormatter.format(lEpPubtime);
        // Age in milliseconds, held as a float for the division below.
        float age = System.currentTimeMillis() - lEpPubtime;
        float PUBTIME_BEFORE_FADING = 1000*60*60*24*7; // a reference period (~1 week) for fading out the progress

        // One week is 604,800,000 ms, which fits in an int. E.g. 3.5 days old gives 0.5 and 14
        // days gives 2.0, while a future pubtime gives a negative value; the fraction goes to
        // Misc.fadeColor unclamped.
        float progressValue = age / PUBTIME_BEFORE_FADING; // progress percentage (1 = 100%)
        int pubtimeColor = Misc.fadeColor(this.colorAccent, Color.GRAY, progressValue);
        viewHolder.metadataTimeAgo.setTextColor(pubtimeColor);

        String prefix = "";
        if (lEpSPlaylist) {
            prefix = "• ";
        }
        String metadataPubtime = prefix + epTime;

        // A zero pubtime shows n/a and drops the playlist bullet, although the fade color above
        // was still computed from it.
        if (lEpPubtime == 0) {
            viewHolder.metadataTimeAgo.setText("n/a");
        } else {
            viewHolder.metadataTimeAgo.setText(metadataPubtime);
        }

        // Title
        viewHolder.title.setText(lEpisodeTitle);

        // Metadata time remaing/duration
        String durationFormatted = DateTimeUtils.INSTANCE.millisecondsToDurationText(mContext, lEpDuration, true);
        viewHolder.metadataDuration.setText(durationFormatted);

        // Metadata episode status
        updateDownloadStatus(viewHolder, bQueue, lEpErrorMsg);
    }

    /**
     * Rebuilds the formatter from the application context; the constructor calls it before any row
     * can be bound.
     */
    public void initTimeFormatter() {
        mTimeFormatter = new TimeFormatter(mContext);
    }

    /**
     * Always reports non-empty, even with no cursor or zero rows, so an AdapterView using it never
     * switches to its empty view.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.listitem_episodes, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = view.findViewById(R.id.icon_series);
        viewHolder.title = view.findViewById(R.id.title);
        viewHolder.metadataTimeAgo = view.findViewById(R.id.metadata_time_ago);
        viewHolder.metadataDuration = view.findViewById(R.id.metadata_duration);
        viewHolder.metadataDownloadIcon = view.findViewById(R.id.metadata_download_icon);

        view.setTag(viewHolder);

        return view;
    }

    /**
     * The Filter argument is ignored. CursorAdapter.swapCursor returns the old cursor without
     * closing it, so the caller owns closing it.
     */
    public Cursor swapCursor(Cursor c, Filter filter) {
        return swapCursor(c);
    }

    /**
     * Holds one row's child views, found once in newView, so bindView avoids repeated findViewById
     * lookups.
     */
    private static class ViewHolder {
        ImageViewTintBodyText2Color metadataDownloadIcon;
        public ImageView icon;
        public TextView title;
        TextView metadataTimeAgo;
        TextView metadataDuration;
    }
}
