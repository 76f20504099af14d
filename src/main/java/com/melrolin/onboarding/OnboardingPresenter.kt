/*
 * Keeps the onboarding's state for both pages and passes each load result to every attached view.
 * Directory calls run on a background executor and post their results to the main thread, where
 * the shared collections are changed. Checking topics feeds updateSeriesSuggestions, which merges
 * cached per-channel results and decides which series start chosen. subscribeChosenSeries finally
 * subscribes the series that are both chosen and still shown.
 */
package com.melrolin.onboarding

import android.content.Context
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.models.playerfm.Channel
import com.melrolin.models.playerfm.Series
import com.melrolin.onboarding.models.ChannelOnboard
import com.melrolin.repository.PlayerFmApi
import com.melrolin.subscribe.SubscribeUtils
import com.melrolin.utils.AppExecutors

/**
 * Holds the onboarding state: the directory's channels (topics) and subchannels, the topics the
 * user checked, the series suggested for them and the series chosen. Loads run on a background
 * pool; state changes and view calls happen on the main thread.
 */
class OnboardingPresenter(context: Context) {

    private val appContext = context.applicationContext
    private val api = PlayerFmApi(appContext)
    private val views = mutableListOf<IOnboardingView>()

    val channelOnboards = mutableListOf<ChannelOnboard>()
    val channelsSubchannels = HashMap<String, List<Channel>>()
    /**
     * A topic checked again after being unchecked goes to the end, so its suggestions move down
     * the list.
     */
    private val selectedChannels = LinkedHashMap<String, ChannelOnboard>()
    /**
     * A live view of the keys, not a copy.
     */
    val channelsSelectedChannelsIDs: Collection<String> get() = selectedChannels.keys

    /** suggestions per channel id, as the directory gave them */
    private val channelSuggestions = HashMap<String, List<Series>>()
    /**
     * Ids with a fetch in flight, so a second request starts no second fetch.
     */
    private val loadingChannels = HashSet<String>()
    private var seriesSuggestions: ArrayList<Series>? = null
    private val selectedSeries = LinkedHashSet<Series>()
    /**
     * Series the user unchose. They are kept apart from selectedSeries so that the defaults never
     * choose them again.
     */
    private val unselectedSeries = HashSet<Series>()
    /**
     * Stays Int.MAX_VALUE until the view reports a position, so until then every row starts
     * chosen.
     */
    private var firstInvisiblePosition = Int.MAX_VALUE
    private var channelsLoaded = false

    /** Told when the checked topics change (the host enables its continue button). */
    var selectionChangedListener: (() -> Unit)? = null

    fun attachView(view: IOnboardingView) {
        views.add(view)
        // Replays what was already loaded to a view that attaches later, such as a page rebuilt
        // after a restore.
        if (channelsLoaded) view.onChannelsRestored()
        if (seriesSuggestions != null) view.onSeriesSuggestionsRestored(seriesSuggestions)
    }

    fun detachView(view: IOnboardingView) {
        views.remove(view)
    }

    /** Loads the topics and their subtopics. */
    fun loadChannels() {
        AppExecutors.getInstance().getThreads(2).execute {
            val channels = api.getChannels()
            val subchannels = HashMap<String, List<Channel>>()
            // A null channel list yields no topics, and a topic whose subchannel list is null or
            // empty gets no entry in the map.
            channels?.forEach { channel ->
                api.getSubchannels(channel.id)?.takeIf { it.isNotEmpty() }?.let { subchannels[channel.id] = it }
            }
            AppExecutors.getInstance().mainThread.execute {
                // Cleared first so that a repeated load replaces the old lists rather than adding
                // to them.
                channelOnboards.clear()
                channels?.forEach {
                    channelOnboards.add(ChannelOnboard(it.id, it.title, it.shortTitleExact()).also { c -> c.slug = it.slug })
                }
                channelsSubchannels.clear()
                channelsSubchannels.putAll(subchannels)
                channelsLoaded = true
                // A copy is iterated so that a view may attach or detach from inside its callback.
                views.toList().forEach {
                    it.onChannelsLoaded()
                    it.onSubchannelsLoaded()
                }
            }
        }
    }

    fun channelSelected(channel: ChannelOnboard) {
        selectedChannels[channel.id] = channel
    }

    fun channelUnselected(channel: ChannelOnboard) {
        selectedChannels.remove(channel.id)
    }

    fun channelSelectionChanged() {
        selectionChangedListener?.invoke()
    }

    /** Fetches a channel's suggestions (once), then recomputes the suggestions list. */
    fun loadSeriesSuggestionsForChannel(id: String, slug: String?, shortTitle: String, evergreen: Boolean?) {
        fetchSuggestions(id, true)
    }

    /** Fetches the suggestions of subtopics ahead, so checking one shows them at once. */
    fun preloadSeriesSuggestionsForSubchannels(subchannels: List<ChannelOnboard>) {
        subchannels.forEach { fetchSuggestions(it.id, false) }
    }

    private fun fetchSuggestions(channelId: String, update: Boolean) {
        // A cached or in-flight channel starts no fetch, but an update still recomputes from what
        // is cached. Checking a topic whose preload is still running returns here, and its results
        // appear when the preload finishes.
        if (channelSuggestions.containsKey(channelId) || !loadingChannels.add(channelId)) {
            if (update) updateSeriesSuggestions()
            return
        }
        AppExecutors.getInstance().getThreads(2).execute {
            val series = api.getChannelSeries(channelId, SUGGESTIONS_PER_CHANNEL)
            AppExecutors.getInstance().mainThread.execute {
                loadingChannels.remove(channelId)
                // A failed fetch (null) caches nothing, so a later call fetches again.
                if (series != null) channelSuggestions[channelId] = series
                // A preloaded subtopic may have been checked meanwhile.
                if (update || selectedChannels.containsKey(channelId)) updateSeriesSuggestions()
            }
        }
    }

    /**
     * The series of the checked topics, in the order the topics were checked, each once. Rows
     * before the first invisible position start chosen, as do series chosen before; a series the
     * user unchose stays unchosen. What is shown chosen is chosen.
     */
    fun updateSeriesSuggestions() {
        val suggestions = ArrayList<Series>()
        // A series under several checked topics appears once, at the place of the first topic that
        // has it.
        selectedChannels.keys.forEach { id ->
            channelSuggestions[id]?.forEach { if (!suggestions.contains(it)) suggestions.add(it) }
        }
        // For example, with firstInvisiblePosition 3, rows 0 to 2 start chosen, and row 5 starts
        // chosen only if it is sponsored or was chosen before. A row in unselectedSeries stays
        // unchosen, since seriesSelected keeps it out of selectedSeries.
        suggestions.forEachIndexed { index, series ->
            series.isSubscribed = selectedSeries.contains(series) ||
                    !unselectedSeries.contains(series) && (index < firstInvisiblePosition || series.isSponsoredContent)
            // Recorded, so a series once shown as chosen keeps that state even when later updates
            // move it past the first invisible position.
            if (series.isSubscribed) selectedSeries.add(series)
        }
        seriesSuggestions = suggestions
        views.toList().forEach { it.onSeriesSuggestionsUpdated(suggestions) }
    }

    fun setSeriesSuggestionsFirstInvisiblePosition(position: Int) {
        firstInvisiblePosition = position
    }

    fun seriesSelected(series: Series, selected: Boolean) {
        series.isSubscribed = selected
        if (selected) selectedSeries.add(series) else selectedSeries.remove(series)
        // The two sets are kept disjoint, so a series is in at most one of them.
        if (selected) unselectedSeries.remove(series) else unselectedSeries.add(series)
    }

    fun seriesSelected(series: List<Series>, selected: Boolean) {
        // A copy is iterated, so the given list may change while the loop runs.
        series.toList().forEach { seriesSelected(it, selected) }
    }

    /** The chosen series that are still among the suggestions. */
    fun chosenSeries(): List<Series> = selectedSeries.filter { seriesSuggestions?.contains(it) == true }

    /** Subscribes the chosen series (SubscribeUtils refreshes them). */
    fun subscribeChosenSeries() {
        // Only series that are chosen and still suggested are subscribed; one chosen under a topic
        // that was later unchecked is skipped.
        chosenSeries().forEach {
            // Each series is subscribed by its current URL, and each subscription is also reported
            // to CampaignsAnalytics.
            SubscribeUtils.subscribe(appContext, it.currentURL)
            CampaignsAnalytics.onboardingSponsoredContentSubscribe(it)
        }
    }

    companion object {
        /**
         * Up to 100 series are requested per channel.
         */
        private const val SUGGESTIONS_PER_CHANNEL = 100
    }
}
