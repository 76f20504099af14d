/*
 * Chooses sponsored series to promote from campaigns held by the shared CampaignsLoader.
 * getTopSponsoredSeries calls load, takes the rank-one campaigns, drops those whose series the
 * user already subscribes to, and draws up to two by weight with distinct series ids.
 * getSponsoredSearchSeries wraps that result for search. Weighted draws repeat each campaign
 * weight times in a shuffled list and take from the front.
 */
package com.melrolin.campaigns

import android.content.Context
import com.melrolin.campaigns.models.Campaign
import com.melrolin.campaigns.storage.CampaignsLoader
import com.melrolin.models.playerfm.Episode
import com.melrolin.models.playerfm.Series
import com.melrolin.repository.QueryHelper
import com.melrolin.subscribe.search.SearchSeries
import timber.log.Timber

open class CampaignsEngine(val context: Context) {

    fun getSponsoredSearchSeries() : List<SearchSeries>? {
        return getTopSponsoredSeries()
                .map { series -> SearchSeries.fromPlayerFMSeries(series) }
    }

    /**
     * Returns zero, one or two series, never two with the same id.
     */
    fun getTopSponsoredSeries(): List<Series> {
        load()

        val seriesList: MutableList<Series> = ArrayList<Series>()

        val rankOneCampaigns = CampaignsLoader.getInstance().getCampaignsForRank(1)

        if (rankOneCampaigns.isNullOrEmpty()) {
            Timber.tag(TAG).d("getSponsoredSearchSeries: no campaigns")
            // return an empty list if there are no campaigns
            return seriesList
        }

        // getSeries runs for each campaign here, so every rank-one campaign must resolve to a
        // series; subscription is checked by the series' current URL.
        val campaignsNotSubscribed = rankOneCampaigns.filter { campaign ->
            // exclude campaigns that the user is already subscribed to
            val series = getSeries(campaign)
            !QueryHelper.isSubscribed(context, series.currentURL)
        }

        if (campaignsNotSubscribed.isEmpty()) {
            return seriesList
        }

        val campaign1 = getWeightedRandomCampaign(campaignsNotSubscribed)
        if (campaign1 != null) {
            seriesList.add(getSeries(campaign1))
        }

        // Filters by series id rather than by campaign, so two campaigns for the same series, or
        // for an episode of it, cannot fill both slots.
        val remainingCampaigns = campaignsNotSubscribed
                .filter { c -> getSeries(c).id != campaign1?.let { getSeries(it).id } }

        if (remainingCampaigns.isEmpty()) {
            return seriesList
        }

        val campaign2 = getWeightedRandomCampaign(remainingCampaigns)
        if (campaign2 != null) {
            seriesList.add(getSeries(campaign2))
        }

        return seriesList
    }

    /**
     * A Series product is returned as is; any other product must be an Episode with a non-null
     * series.
     */
    fun getSeries(campaign: Campaign) : Series {
        val product = campaign.product
        return if (product is Series) {
            product
        } else {
            (product as Episode).series!!
        }
    }

    fun getWeightedRandomCampaign(campaignsList: List<Campaign>): Campaign? {
        if (campaignsList.isEmpty()) {
            return null
        }

        val campaignsListWeighted = ArrayList<Campaign>()

        // A campaign of weight 3 takes three slots, so against one of weight 1 it is drawn with
        // probability 3/4; weight zero or below adds no slot and that campaign is never drawn.
        campaignsList.forEach { campaign ->
            repeat(campaign.weight) {
                campaignsListWeighted.add(campaign)
            }
        }

        campaignsListWeighted.shuffle()
        return campaignsListWeighted.firstOrNull()
    }

    fun getWeightedRandomUniqueCampaigns(campaignsList: List<Campaign>, limit: Int): List<Campaign> {
        val campaignsListWeighted = ArrayList<Campaign>()

        campaignsList.forEach { campaign ->
            repeat(campaign.weight) {
                campaignsListWeighted.add(campaign)
            }
        }

        campaignsListWeighted.shuffle()

        val randomUniqueCampaigns = ArrayList<Campaign>()
        var count = 0

        // Skips repeats of already chosen campaigns, so with weights A=2, B=1 and limit 2 the
        // result is A and B in random order.
        for (campaign in campaignsListWeighted) {
            if (count >= limit) break
            if (!randomUniqueCampaigns.contains(campaign)) {
                randomUniqueCampaigns.add(campaign)
                count++
            }
        }

        return randomUniqueCampaigns
    }

    fun load() {
        val campaigns = CampaignsLoader.getInstance().campaigns

        // Loads only when the loader holds no campaigns, so repeated calls reuse what is already
        // there.
        if (campaigns.isNullOrEmpty()) {
            CampaignsLoader.getInstance().loadCampaigns(context)
        }
    }

    companion object {
        private const val TAG = "CampaignsEngine"
    }
}
