/*
 * Shows the presenter's top-level channels as checkable pills in a flow layout and passes each
 * toggle on to the presenter. Checking a pill calls channelSelected, inserts that channel's
 * subchannels as new pills right after it, and asks the presenter to preload and load series
 * suggestions. Unchecking calls channelUnselected and only refreshes the suggestions.
 * visibleChannels records which channels already have a pill, so a subchannel that is already
 * shown is not added again. The list is reset whenever the top-level pills are rebuilt on load or
 * restore.
 */
package com.melrolin.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melrolin.customviews.CheckablePillView
import com.melrolin.databinding.FragmentTopicsBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.onboarding.models.ChannelOnboard

class TopicsFragment(val presenter: OnboardingPresenter) : Fragment(), IOnboardingView {

    private var _binding: FragmentTopicsBinding? = null
    private val binding get() = _binding!!

    /**
     * Channels that currently have a pill. Membership is checked with ChannelOnboard equality in
     * addSubtopics.
     */
    private val visibleChannels = mutableListOf<ChannelOnboard>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTopicsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Does nothing if the presenter has no subchannel list for the topic id. Only subchannels not
     * already visible get pills and get preloaded.
     */
    private fun addSubtopics(topic: ChannelOnboard, preloadSuggestionsForSubtopics: Boolean) {
        presenter.channelsSubchannels[topic.id]?.also { subchannels ->
            val newVisibleChannels = mutableListOf<ChannelOnboard>()
            subchannels.forEach { subChannel ->
                val subChannelOnboard =
                    ChannelOnboard(
                        subChannel.id,
                        subChannel.title,
                        subChannel.shortTitleExact()
                    ).also {
                        it.slug = subChannel.slug
                    }

                if (!visibleChannels.contains(subChannelOnboard)) {
                    visibleChannels.add(subChannelOnboard)
                    newVisibleChannels.add(subChannelOnboard)
                }
            }

            if (newVisibleChannels.isNotEmpty()) {
                showTopicsPills(newVisibleChannels, true, topic.id)
                // This is false when restoring, so a restore redraws the pills without asking for
                // suggestions again.
                if (preloadSuggestionsForSubtopics) {
                    presenter.preloadSeriesSuggestionsForSubchannels(newVisibleChannels)
                }
            }
        }
    }

    private fun onTopicClicked(topic: ChannelOnboard, isSelected: Boolean) {
        if (isSelected) {
            // Load Sub-Topics
            addSubtopics(topic, true)
            // Load series suggestions for the checked topic
            presenter.loadSeriesSuggestionsForChannel(
                topic.id,
                topic.slug,
                topic.shortTitle(),
                topic.evergreen
            )
        } else {
            // Unchecking leaves the subtopic pills already shown in the layout and only recomputes
            // the suggestions.
            presenter.updateSeriesSuggestions()
        }

        // This runs in both branches, after the suggestion loading has been triggered.
        presenter.channelSelectionChanged()
    }

    private fun showTopicsPills(
        topics: List<ChannelOnboard> = presenter.channelOnboards,
        isAddingSubtopics: Boolean = false,
        subtopicsParentTag: String? = null
    ) {
        val layout = binding.topicsFlowLayout
        // A top-level redraw replaces every pill, subtopics included.
        if (!isAddingSubtopics) {
            // When showing top-level topics, clear the layout first
            layout.removeAllViews()
        }

        // When adding subtopics, insert in that view group below its Top Topic/Parent Topic
        // Set the initial index as the top topic index
        var insertionIndex = 0
        // The loop does not break, so the last child whose tag equals the parent id wins. If
        // nothing matches, the pills go in from index 1. For example, a parent at index 2 gets its
        // three subtopics at indexes 3, 4 and 5.
        if (isAddingSubtopics) {
            // Find the top topic index
            for (i in 0 until layout.childCount) {
                val addedTopicView = layout.getChildAt(i)
                if (addedTopicView.tag == subtopicsParentTag) {
                    insertionIndex = i
                }
            }
        }

        val channelsSelectedChannelsIDs = presenter.channelsSelectedChannelsIDs
        topics.forEach { topic ->
            val topicId = topic.id
            val view = CheckablePillView(requireContext()).apply {
                text = topic.shortTitle()
                tag = topicId
                // The checked state is read once, when the pill is created, from the presenter's
                // selected IDs.
                isChecked = channelsSelectedChannelsIDs.contains(topicId)
                setOnClickListener {
                    // Toggling first means isChecked already holds the new state for the calls
                    // below.
                    this.toggle()
                    if (this.isChecked) {
                        presenter.channelSelected(topic)
                    } else {
                        presenter.channelUnselected(topic)
                    }
                    onTopicClicked(topic, this.isChecked)
                }
            }
            if (isAddingSubtopics) {
                // The pre-increment places each pill after the previous one and keeps the
                // subtopics in list order.
                layout.addView(view, ++insertionIndex)
            } else {
                layout.addView(view)
            }
        }
    }

    override fun onChannelsLoaded() {
        if (!isAdded) return
        visibleChannels.clear()
        // Only the top-level channels count as visible after a reload, so subtopics can be added
        // again later.
        visibleChannels.addAll(presenter.channelOnboards)
        showTopicsPills()
    }

    /**
     * Shows the top-level channels again and adds the subtopics of the already selected
     * channels.
     */
    override fun onChannelsRestored() {
        if (!isAdded) return
        // Rebuilds the top-level pills and resets visibleChannels before the subtopics of each
        // selected channel are inserted.
        onChannelsLoaded()
        // Restore the subtopics of the selected channels
        val topics = presenter.channelOnboards
        topics.forEach {
            if (presenter.channelsSelectedChannelsIDs.contains(it.id)) {
                addSubtopics(it, false)
            }
        }
    }

    override fun onSubchannelsLoaded() {
    }

    override fun onSeriesSuggestionsUpdated(suggestions: ArrayList<Series>?) {
    }

    override fun onSeriesSuggestionsRestored(suggestions: ArrayList<Series>?) {
    }
}
