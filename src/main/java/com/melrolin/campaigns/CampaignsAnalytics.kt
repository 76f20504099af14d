/*
 * Sends analytics events for sponsored series. Each public reporter takes a Series or SearchSeries
 * and returns silently if it carries no campaign. Otherwise it writes a debug line under the
 * CampaignsAnalytics tag and hands an event kind and a placement to logEvent. logEvent turns these
 * into one AnalyticsHelper event whose name comes from the Event enum. The general reporters take
 * the placement from the caller, while the search, onboarding and featured-podcasts groups fix it
 * themselves.
 */
package com.melrolin.campaigns

import androidx.core.os.bundleOf
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.campaigns.models.Campaign
import com.melrolin.models.playerfm.Series
import com.melrolin.subscribe.search.SearchSeries
import timber.log.Timber

object CampaignsAnalytics {

    private const val TAG = "CampaignsAnalytics"

    /**
     * Where the campaign was shown; placementName, not the constant name, reaches analytics as
     * campaign_placement, so renaming a constant leaves reports unchanged but editing a string
     * changes what is recorded.
     */
    enum class Placement(val placementName: String) {
        SEARCH("search"),
        ONBOARDING("onboarding"),
        FEATURED_PODCASTS("featured_podcasts"),
        PODCASTS("podcasts")
    }

    /**
     * Kinds of campaign interaction; eventName is used verbatim as the analytics event name, so
     * reporters for different screens share one event and are told apart only by placement.
     */
    private enum class Event(val eventName: String) {
        IMPRESSION("campaign_impression"),
        CLICK("campaign_click"),
        PLAY("campaign_play"),
        SUBSCRIBE("campaign_subscribe")
    }

    /**
     * Builds a bundle with the keys campaign_id, campaign_name and campaign_placement; the series
     * itself is not sent, only logged by the callers.
     */
    private fun logEvent(event: Event, placement: Placement, campaign: Campaign) {
        AnalyticsHelper.logEvent(event.eventName, bundleOf(
            "campaign_id" to campaign.id,
            "campaign_name" to campaign.name,
            "campaign_placement" to placement.placementName
        ))
    }

    // General reporting

    @JvmStatic
    fun sponsoredContentImpression(series: Series, placement: Placement) {
        // A series without a campaign is not sponsored, so nothing is logged or sent; the same
        // guard opens every reporter below.
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        // Debug trace only; it adds the series title, which the analytics bundle does not carry.
        Timber.tag(TAG).d("sponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    fun sponsoredContentClick(series: Series, placement: Placement) {
        // Same as the impression reporter but with the click event; the placement is whatever the
        // caller passes.
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        Timber.tag(TAG).d("sponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    @JvmStatic
    fun sponsoredContentSubscribe(series: Series, placement: Placement) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        Timber.tag(TAG).d("sponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    // Search-specific reporting

    @JvmStatic
    fun searchSponsoredContentImpression(series: SearchSeries) {
        // Reads the campaign from the SearchSeries itself; a result without one is skipped.
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        // Placement is fixed to SEARCH, so apart from the parameter type this matches
        // sponsoredContentImpression called with Placement.SEARCH.
        val placement = Placement.SEARCH
        Timber.tag(TAG).d("searchSponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    @JvmStatic
    fun searchSponsoredContentClick(series: SearchSeries) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        val placement = Placement.SEARCH
        Timber.tag(TAG).d("searchSponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    @JvmStatic
    fun searchSponsoredContentSubscribe(series: SearchSeries) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        val placement = Placement.SEARCH
        Timber.tag(TAG).d("searchSponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    // Onboarding-specific reporting

    fun onboardingSponsoredContentImpression(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        // Fixed to ONBOARDING; e.g. a Series whose campaign has id 7 sends campaign_impression
        // with campaign_id 7 and campaign_placement onboarding.
        val placement = Placement.ONBOARDING
        Timber.tag(TAG).d("onboardingSponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    fun onboardingSponsoredContentClick(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        val placement = Placement.ONBOARDING
        Timber.tag(TAG).d("onboardingSponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    @JvmStatic
    fun onboardingSponsoredContentSubscribe(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        val placement = Placement.ONBOARDING
        Timber.tag(TAG).d("onboardingSponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    // Featured podcasts reporting

    fun featuredPodcastsSponsoredContentImpression(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        // Fixed to FEATURED_PODCASTS, sent as the featured_podcasts placement string.
        val placement = Placement.FEATURED_PODCASTS
        Timber.tag(TAG).d("featuredPodcastsSponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    fun featuredPodcastsSponsoredContentClick(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        val placement = Placement.FEATURED_PODCASTS
        Timber.tag(TAG).d("featuredPodcastsSponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }

    fun featuredPodcastsSponsoredContentSubscribe(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        // Each fixed-placement group covers impression, click and subscribe; no reporter in this
        // object sends the play event.
        val placement = Placement.FEATURED_PODCASTS
        Timber.tag(TAG).d("featuredPodcastsSponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s", event.eventName, placement.placementName, campaign.name, series.title)
        logEvent(event, placement, campaign)
    }
}
