/*
 * Shows one suggested series in a card and leaves the actual subscribing to its owner. bind fills
 * the inflated views from a Series, keeps the button's look in step with clicks and passes each
 * new choice to the callback. A sponsored series also reports an impression to the listener on
 * every bind, and reports clicks to campaign analytics.
 */
package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.melrolin.R
import com.melrolin.adapters.ImageLazy
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.databinding.OnboardingSeriesItemBinding
import com.melrolin.models.playerfm.Series

/**
 * A suggested series of the onboarding; its button chooses or unchooses the series.
 */
class OnboardingSeriesItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface SponsoredContentImpressionListener {
        fun sponsoredSeriesImpression(series: Series)
    }

    private val binding = OnboardingSeriesItemBinding.inflate(LayoutInflater.from(context), this, true)

    fun bind(
        series: Series,
        impressionListener: SponsoredContentImpressionListener?,
        onSubscribeChanged: (Series, Boolean) -> Unit
    ) {
        binding.title.text = series.title
        binding.followersCount.text =
            context.getString(R.string.directory_followers_count, series.numberOfSubscriptions())
        binding.sponsoredContentBadge.isVisible = series.isSponsoredContent
        binding.subscribeButton.setSubscribed(series.isSubscribed)
        ImageLazy.getInstance(context).submit(ImageLazy.ListItemImageLoader(series.imageURL, binding.image, context))
        binding.subscribeButton.setOnClickListener {
            // Reads the button's own state rather than series.isSubscribed, which this view only
            // reads; the callback decides what gets stored.
            val subscribe = !binding.subscribeButton.isSubscribed
            binding.subscribeButton.setSubscribed(subscribe)
            onSubscribeChanged(series, subscribe)
        }
        binding.item.setOnClickListener {
            if (series.isSponsoredContent) CampaignsAnalytics.onboardingSponsoredContentClick(series)
        }
        // Runs on every bind, so binding the same series again reports it again.
        if (series.isSponsoredContent) impressionListener?.sponsoredSeriesImpression(series)
    }
}
