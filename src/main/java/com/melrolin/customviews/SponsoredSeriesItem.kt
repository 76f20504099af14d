/*
 * Binds a sponsored series into a row and routes its events. Subscribe clicks and first
 * impressions go to the owner's listeners when they are set. Otherwise the row subscribes through
 * SubscribeUtils and reports to campaign analytics itself, tagged with the current placement. The
 * last bound series is kept so that rebinding an equal one does not count a second impression. Set
 * the placement before bind so the impression carries it.
 */
package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrolin.R
import com.melrolin.adapters.ImageLazy
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.databinding.SponsoredSeriesItemBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.subscribe.SubscribeUtils

/**
 * A sponsored series row (layout sponsored_series). Subscribes and impressions go to the listeners
 * its owner sets; without them it subscribes the series and reports them itself. Clicks are
 * reported for its placement.
 */
class SponsoredSeriesItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface SubscriptionListener {
        fun onSubscribe(seriesId: String, pos: Int)
    }

    interface SponsoredContentImpressionListener {
        fun sponsoredSeriesImpression(series: Series)
    }

    private val binding = SponsoredSeriesItemBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * PODCASTS until setPlacement is called; read each time an impression or click is reported.
     */
    private var placement = CampaignsAnalytics.Placement.PODCASTS
    private var series: Series? = null
    var subscriptionListener: SubscriptionListener? = null
    var impressionListener: SponsoredContentImpressionListener? = null

    fun setPlacement(placement: CampaignsAnalytics.Placement) {
        this.placement = placement
    }

    fun bind(series: Series) {
        // Compares by Series equality, not identity, so an equal new object counts as already
        // seen. The null value before the first bind makes the first series new.
        val isNew = this.series != series
        this.series = series
        binding.title.text = series.title
        binding.followersCount.text =
            context.getString(R.string.directory_followers_count, series.numberOfSubscriptions())
        binding.subscribeButton.setSubscribed(series.isSubscribed)
        ImageLazy.getInstance(context).submit(ImageLazy.ListItemImageLoader(series.imageURL, binding.image, context))
        binding.subscribeButton.setOnClickListener {
            // Subscribing is one-way here: clicking an already subscribed series does nothing. The
            // flag is set before reporting, so a second click is ignored.
            if (series.isSubscribed) return@setOnClickListener
            series.isSubscribed = true
            binding.subscribeButton.setSubscribed(true)
            val listener = subscriptionListener
            if (listener != null) {
                // The position is the row's adapter position when the parent is a RecyclerView,
                // and NO_POSITION otherwise.
                listener.onSubscribe(series.id, (parent as? RecyclerView)?.getChildAdapterPosition(this) ?: RecyclerView.NO_POSITION)
            } else {
                SubscribeUtils.subscribe(context.applicationContext, series.currentURL)
                CampaignsAnalytics.sponsoredContentSubscribe(series, placement)
            }
        }
        binding.item.setOnClickListener { CampaignsAnalytics.sponsoredContentClick(series, placement) }
        if (isNew) {
            val listener = impressionListener
            if (listener != null) listener.sponsoredSeriesImpression(series)
            else CampaignsAnalytics.sponsoredContentImpression(series, placement)
        }
    }
}
