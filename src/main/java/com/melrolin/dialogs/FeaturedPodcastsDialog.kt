/*
 * Shows featured series in a dialog, loading them off the main thread, and lets the user mark
 * which ones to subscribe. The loaded list lives in series and is the adapter's data. Each Series'
 * isSubscribed flag holds the user's choice until continue, which subscribes the marked series and
 * closes the dialog. _binding exists only between onCreateView and onDestroyView, and the load
 * result checks it, so a closed dialog drops the answer.
 */
package com.melrolin.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.melrolin.adapters.ImageLazy
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.databinding.DialogFeaturedPodcastsBinding
import com.melrolin.databinding.FeaturedPodcastsSeriesItemBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.repository.PlayerFmApi
import com.melrolin.subscribe.SubscribeUtils
import com.melrolin.utils.AppExecutors

/**
 * The directory's featured podcasts (opened by Melrolin for ACTION_SHOW_FEATURED_PODCASTS):
 * continue subscribes the chosen ones and refreshes them, skip closes the dialog.
 */
class FeaturedPodcastsDialog : DialogFragment() {

    private var _binding: DialogFeaturedPodcastsBinding? = null
    /**
     * Throws outside the view's lifetime; code run after the background load reads _binding
     * instead.
     */
    private val binding get() = _binding!!
    private val series = ArrayList<Series>()
    /**
     * Series already reported as shown, so a row scrolled back into view is not counted again;
     * relies on Series equality.
     */
    private val impressions = HashSet<Series>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogFeaturedPodcastsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.suggestionsListSeries.adapter = Adapter()
        binding.buttonSkip.setOnClickListener { dismiss() }
        binding.buttonContinue.setOnClickListener { onContinue() }
        binding.suggestionsListCard.isGone = true
        binding.loadingProgress.isVisible = true
        // Taken on the main thread, because requireContext would throw on the worker if the dialog
        // had detached by then.
        val appContext = requireContext().applicationContext
        AppExecutors.getInstance().getThreads(1).execute {
            val featured = PlayerFmApi(appContext).getFeaturedSeries(FEATURED_LIMIT)
            AppExecutors.getInstance().mainThread.execute {
                // Returns quietly when the view was destroyed while loading.
                val b = _binding ?: return@execute
                b.loadingProgress.isGone = true
                series.clear()
                // Clears every flag so nothing starts chosen. A null result leaves the list empty
                // and the card hidden.
                featured?.forEach { it.isSubscribed = false; series.add(it) }
                b.suggestionsListCard.isVisible = series.isNotEmpty()
                (b.suggestionsListSeries.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }

    private fun onContinue() {
        // SubscribeUtils refreshes what it subscribes.
        series.filter { it.isSubscribed }.forEach {
            SubscribeUtils.subscribe(requireContext().applicationContext, it.currentURL)
            CampaignsAnalytics.featuredPodcastsSponsoredContentSubscribe(it)
        }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private inner class Adapter : BaseAdapter() {
        override fun getCount(): Int = series.size

        override fun getItem(position: Int): Series = series[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a row through the binding stored in its tag; a new row stores its own binding
            // there.
            val item = convertView?.tag as? FeaturedPodcastsSeriesItemBinding
                ?: FeaturedPodcastsSeriesItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    .also { it.root.tag = it }
            val s = getItem(position)
            item.title.text = s.title
            item.tags.text = s.getTaggings().mapNotNull { it.tag?.title }.joinToString(", ")
            item.sponsoredContentBadge.isVisible = s.isSponsoredContent
            item.subscribeButton.setSubscribed(s.isSubscribed)
            // Flips the flag on the Series itself, so the choice survives row reuse and is what
            // onContinue reads.
            item.subscribeButton.setOnClickListener {
                s.isSubscribed = !s.isSubscribed
                item.subscribeButton.setSubscribed(s.isSubscribed)
            }
            item.root.setOnClickListener { CampaignsAnalytics.featuredPodcastsSponsoredContentClick(s) }
            ImageLazy.getInstance(parent.context).submit(ImageLazy.ListItemImageLoader(s.imageURL, item.image, parent.context))
            if (impressions.add(s)) CampaignsAnalytics.featuredPodcastsSponsoredContentImpression(s)
            return item.root
        }
    }

    companion object {
        const val TAG = "FeaturedPodcastsDialog"
        private const val FEATURED_LIMIT = 10
    }
}
