package com.melrolin.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.melrolin.R
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.customviews.OnboardingSeriesItem
import com.melrolin.databinding.FragmentSeriesSuggestionsBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.Events
import kotlin.math.ceil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Shows the first SERIES_PER_PAGE suggestions and keeps the next ones, up to SERIES_TOTAL, for the
 * "load more" footer. Sponsored impressions are held back until the page has been selected.
 */
class SeriesSuggestionsFragment : Fragment(), IOnboardingView {

    private var _binding: FragmentSeriesSuggestionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any other access throws.
     */
    private val binding get() = _binding!!
    private var setInitialSeriesWhenLoaded = false
    private var pageWasSelected = false
    private lateinit var loadMoreButton: View
    private var adapter: SeriesSuggestionsAdapter? = null
    // Series displayed in the list
    private val suggestionsSeries = mutableListOf<Series>()
    // More series that can be added to the list with the "load more" button
    private val suggestionsMoreSeries = mutableListOf<Series>()
    // Series impressions that will be reported once the page has been selected
    private val pendingSeriesImpressions = mutableListOf<Series>()
    lateinit var presenter: OnboardingPresenter
    private var seriesItemHeight = 0

    private fun setNewAdapter() {
        adapter = SeriesSuggestionsAdapter(
            requireContext(),
            suggestionsSeries,
            object : SeriesSuggestionsAdapter.SubscribeListener {
                override fun onSubscribeStatusChanged(series: Series?, subscribe: Boolean) {
                    // A null series is ignored and the presenter is not told.
                    presenter.seriesSelected(series ?: return, subscribe)
                }
            },
            object : OnboardingSeriesItem.SponsoredContentImpressionListener {
                override fun sponsoredSeriesImpression(series: Series) {
                    if (pageWasSelected) {
                        CampaignsAnalytics.onboardingSponsoredContentImpression(series)
                    } else {
                        // Impressions seen before the page is selected are queued once per series,
                        // however often a row is bound.
                        if (!pendingSeriesImpressions.contains(series)) {
                            pendingSeriesImpressions.add(series)
                        }
                    }
                }
            }
        )
        binding.listView.adapter = adapter
        updateMoreSeriesBtnVisibility()
    }

    private fun updateMoreSeriesBtnVisibility() {
        // Show the button only if there are at least 10 more series that are not in the list yet
        val moreSeriesCount = suggestionsMoreSeries.filterNot { it in suggestionsSeries }.size
        // For example, 15 remaining undisplayed series show the button, while 9 hide it.
        val showMoreButton = moreSeriesCount >= 10
        loadMoreButton.isVisible = showMoreButton
    }

    private fun afterViews() {
        binding.addAllButton.setOnClickListener { onAddAll() }
        binding.removeAllButton.setOnClickListener { onRemoveAll() }
        loadMoreButton.setOnClickListener { addMoreSeriesFromPreloadedSuggestion() }
        binding.listView.addFooterView(loadMoreButton)
    }

    private fun onAddAll() {
        adapter?.let {
            it.addAll()
            it.series?.let { series ->
                presenter.seriesSelected(series, true)
            }
        }
    }

    private fun onRemoveAll() {
        adapter?.let {
            it.removeAll()
            it.series?.let { series ->
                presenter.seriesSelected(series, false)
            }
        }
    }

    /**
     * Add more series from the current suggestion
     * [suggestionsMoreSeries] contains the series that can be added with the "load more" button
     * [suggestionsSeries] contains the series that are already displayed
     * After the user clicks "load more", we add a page ([SERIES_PER_PAGE]) of "more series"
     * to the list, make sure they are not already in the list, and then present the series
     */
    private fun addMoreSeriesFromPreloadedSuggestion() {
        if (suggestionsMoreSeries.isEmpty()) {
            return
        }
        val iterator = suggestionsMoreSeries.iterator()
        var count = 0
        // Series already displayed are dropped without counting, so one click may use more than
        // SERIES_PER_PAGE entries to add that many new rows.
        while (iterator.hasNext() && count < SERIES_PER_PAGE) {
            val series = iterator.next()
            // Make sure it isn't already in the displayed list
            if (!suggestionsSeries.contains(series)) {
                // Not selected by default, unless it is sponsored content
                if (!series.isSponsoredContent) {
                    // Sponsored series keep their subscribed flag, and the presenter gets the flag
                    // as it stands.
                    series.isSubscribed = false
                }
                suggestionsSeries.add(series)
                presenter.seriesSelected(series, series.isSubscribed)
                count++
            }
            // Remove it from the "more series"
            iterator.remove()
        }
        adapter?.notifyDataSetChanged()
        updateMoreSeriesBtnVisibility()
    }

    @Subscribe
    fun onEvent(event: Events.OnboardingPageSelectedSeriesSuggestions) {
        pageWasSelected = true
        // Initial Subscribed Series Selection
        adapter?.also { adapter ->
            adapter.series?.filter {
                it.isSubscribed
            }?.also {
                if (it.isNotEmpty()) {
                    presenter.seriesSelected(it, true)
                }
            }
        } ?: run {
            // No adapter yet, so onSeriesSuggestionsUpdated makes the initial selection once the
            // list is built.
            setInitialSeriesWhenLoaded = true
        }
        // Report any pending sponsored series impressions
        reportPendingSponsoredContentImpressions()
    }

    override fun onChannelsLoaded() {
    }

    override fun onChannelsRestored() {
    }

    override fun onSubchannelsLoaded() {
    }

    override fun onSeriesSuggestionsUpdated(suggestions: ArrayList<Series>?) {
        if (!isAdded) return
        binding.loadingProgress.isGone = true
        suggestionsSeries.clear()
        suggestionsMoreSeries.clear()
        // The suggestions must be split into the suggestions that will be displayed in the list,
        // and the series that can be added to the list with the "load more" button
        var count = 0
        // With 150 suggestions, 20 are displayed, 80 go to "more" and the last 50 are dropped.
        // Null leaves both lists empty.
        suggestions?.forEach {
            if (count < SERIES_TOTAL) {
                if (count < SERIES_PER_PAGE) {
                    suggestionsSeries.add(it)
                } else {
                    suggestionsMoreSeries.add(it)
                }
                count++
            }
        }

        // Must be read before setNewAdapter, which always replaces the adapter.
        val isNewAdapter = adapter == null
        setNewAdapter()

        // This is the initial selected series
        if (isNewAdapter && setInitialSeriesWhenLoaded) {
            setInitialSeriesWhenLoaded = false
            adapter?.also { adapter ->
                adapter.series?.filter {
                    it.isSubscribed
                }?.also {
                    if (it.isNotEmpty()) {
                        presenter.seriesSelected(it, true)
                    }
                }
            }
        }
    }

    override fun onSeriesSuggestionsRestored(suggestions: ArrayList<Series>?) {
        if (!isAdded) return
        binding.loadingProgress.isGone = true
        // A restore keeps the lists already built; it only splits the suggestions again when
        // nothing is displayed.
        if (suggestionsSeries.isNullOrEmpty()) {
            onSeriesSuggestionsUpdated(suggestions)
        } else {
            setNewAdapter()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Measure row height so we can later calculate the first invisible item position
        val childView = OnboardingSeriesItem(requireContext()).also {
            // A zero spec is UNSPECIFIED, so the row reports its natural height.
            it.measure(0, 0)
        }
        seriesItemHeight = childView.measuredHeight
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSeriesSuggestionsBinding.inflate(inflater, container, false)
        loadMoreButton = inflater.inflate(R.layout.onboarding_series_load_more_button, binding.listView, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        afterViews()
        calculateFirstInvisibleSeriesItemPosition()
    }

    private fun calculateFirstInvisibleSeriesItemPosition() {
        binding.listView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so the count is computed from the first layout only.
                binding.listView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The visible height of the list
                val listHeight = binding.listView.height - binding.listView.paddingTop
                // The number of items that fit, at least partially, in the visible height
                val numberOfVisibleItems = ceil(listHeight.toFloat() / seriesItemHeight).toInt()
                presenter.setSeriesSuggestionsFirstInvisiblePosition(numberOfVisibleItems)
            }
        })
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so page-selected events arrive only while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    /**
     * When the user reaches the Series Suggestions Screen, we send the impressions for any
     * "pending" sponsored series, once: a later selection of the page does not send them again
     */
    private fun reportPendingSponsoredContentImpressions() {
        pendingSeriesImpressions.forEach {
            CampaignsAnalytics.onboardingSponsoredContentImpression(it)
        }
        pendingSeriesImpressions.clear()
    }

    companion object {
        private const val SERIES_PER_PAGE = 20
        private const val SERIES_TOTAL = 100
    }
}
