/*
 * Decides whether and how to ask for an app rating after four user actions. Each askRate* entry
 * point takes a possibly null activity and checks the stored display count for its trigger against
 * a fixed cap. It then gathers the last prompt time, the last crash time and a usage count, and
 * passes them to the matching canAskRate* check. When the check passes, requestRating shows either
 * the AskRateDialogFragment pre-prompt or the Play in-app review, depending on RemoteConfig. Three
 * triggers read their usage count through QueryHelper on the disk executor and post back to the
 * main executor. The download trigger reads only preferences and stays on the caller's thread.
 * Display counts are incremented by AskRateDialogPresenter.rateDisplayed.
 */
package com.melrolin.ratings

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.melrolin.config.RemoteConfig
import com.melrolin.repository.QueryHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.AppExecutors
import com.melrolin.utils.DialogUtils
import timber.log.Timber

object AskRateHelper {

    /**
     * These strings travel to the dialog as its trigger. AskRateDialogPresenter.rateDisplayed
     * matches them to choose which count to increment.
     */
    object Trigger {
        const val ADD_TO_STREAM_PLAYLIST = "ADD_TO_STREAM_PLAYLIST"
        const val EPISODE_DOWNLOADED = "EPISODE_DOWNLOADED"
        const val PLAYBACK_STARTED = "PLAYBACK_STARTED"
        const val SUBSCRIBED_TO_SERIES = "SUBSCRIBED_TO_SERIES"
    }

    /**
     * The per-trigger caps are applied twice: once early in the entry point, to skip the
     * background query, and again inside the testable canAskRate* check.
     */
    private fun canDisplayRatePromptAgainForAddToStreamPlayListTrigger(ratePromptDisplayCountForAddToStreamPlaylistTrigger: Int): Boolean {
        return ratePromptDisplayCountForAddToStreamPlaylistTrigger < 1 // Limit to 1 display for this trigger
    }

    private fun canDisplayRatePromptAgainForDownloadTrigger(ratePromptDisplayCountForEpisodeDownloadedTrigger: Int): Boolean {
        return ratePromptDisplayCountForEpisodeDownloadedTrigger < 1 // Limit to 1 display for this trigger
    }

    private fun canDisplayRatePromptAgainForPlaybackTrigger(ratePromptDisplayCountForPlayTrigger: Int): Boolean {
        return ratePromptDisplayCountForPlayTrigger < 1 // Limit to 1 display for this trigger
    }

    private fun canDisplayRatePromptAgainForSubscribeTrigger(ratePromptDisplayCountForSubscribeTrigger: Int): Boolean {
        return ratePromptDisplayCountForSubscribeTrigger < 2 // Limit to 2 displays for this trigger
    }

    /**
     * With the pre-prompt enabled, the dialog carries the trigger so its presenter can record the
     * display. Otherwise the review flow starts directly.
     */
    private fun requestRating(activity: FragmentActivity, promptTrigger: String) {
        Timber.tag("AskRateHelper").d("requestRating: %s", promptTrigger)

        if (RemoteConfig.getShowReviewPrePrompt()) {
            //Launch review pre-prompt dialog
            val askRateDialogFragment = AskRateDialogFragment.newInstance(promptTrigger)
            DialogUtils.showDialog(askRateDialogFragment, "AskRateDialogFragment", activity)
        } else {
            //Launch Google's "in-app review" prompt
            requestInAppReview(activity)
        }
    }

    fun askRateEpisodeAddedToStreamPlaylist(activity: FragmentActivity?) {
        activity?.let {
            // Read on the caller's thread and reused inside the background task. The check there
            // therefore sees this snapshot, not a value written in between.
            val ratePromptAddToStreamPlaylistDisplayCount = PrefUtils.getRatePromptAddToStreamPlaylistDisplayCount(it)

            if (!canDisplayRatePromptAgainForAddToStreamPlayListTrigger(ratePromptAddToStreamPlaylistDisplayCount)) {
                return
            }

            // The QueryHelper and preference reads run on the disk executor; only the final
            // requestRating is posted to the main executor.
            AppExecutors.getInstance().diskIO.execute {
                val appContext: Context = it.applicationContext

                if (canAskRateEpisodeAddedToStreamList(
                                PrefUtils.getRatePromptDisplayTimestamp(appContext),
                                PrefUtils.getLastAppCrashTimestamp(appContext),
                                QueryHelper.getNumberOfEpisodesInStreamsPlaylist(appContext),
                                ratePromptAddToStreamPlaylistDisplayCount)) {
                    AppExecutors.getInstance().mainThread.execute { if (activity != null) requestRating(activity, Trigger.ADD_TO_STREAM_PLAYLIST) }
                }
            }
        }
    }

    fun askRateEpisodeDownloaded(activity: FragmentActivity?) {
        activity?.let {
            // Unlike the other triggers, there is no early cap check and no executor hop. All four
            // inputs come from PrefUtils, and the prompt is requested on the calling thread.
            val appContext: Context = it.applicationContext

            if (canAskRateEpisodeDownloaded(
                            PrefUtils.getRatePromptDisplayTimestamp(appContext),
                            PrefUtils.getLastAppCrashTimestamp(appContext),
                            PrefUtils.getDownloadsCountSinceAppInstall(appContext),
                            PrefUtils.getRatePromptEpisodeDownloadedDisplayCount(appContext))) {
                requestRating(it, Trigger.EPISODE_DOWNLOADED)
            }
        }
    }

    fun askRatePlaybackStarted(activity: FragmentActivity?) {
        activity?.let {
            val ratePromptPlaybackStartedDisplayCount = PrefUtils.getRatePromptPlaybackStartedDisplayCount(it)

            if (!canDisplayRatePromptAgainForPlaybackTrigger(ratePromptPlaybackStartedDisplayCount)) {
                return
            }

            AppExecutors.getInstance().diskIO.execute {
                val appContext: Context = it.applicationContext

                if (canAskRatePlaybackStarted(
                                PrefUtils.getRatePromptDisplayTimestamp(appContext),
                                PrefUtils.getLastAppCrashTimestamp(appContext),
                                QueryHelper.getNumberOfEpisodesWithPlayProgress(appContext),
                                ratePromptPlaybackStartedDisplayCount)) {
                    AppExecutors.getInstance().mainThread.execute { if (activity != null) requestRating(activity, Trigger.PLAYBACK_STARTED) }
                }
            }
        }
    }

    fun askRateSubscribedToSeries(activity: FragmentActivity?) {
        activity?.let {
            val ratePromptSubscribedToSeriesDisplayCount = PrefUtils.getRatePromptSubscribedToSeriesDisplayCount(it)

            if (!canDisplayRatePromptAgainForSubscribeTrigger(ratePromptSubscribedToSeriesDisplayCount)) {
                return
            }

            AppExecutors.getInstance().diskIO.execute {
                val appContext: Context = it.applicationContext

                if (canAskRateSubscribedToSeries(
                                PrefUtils.getRatePromptDisplayTimestamp(appContext),
                                PrefUtils.getLastAppCrashTimestamp(appContext),
                                QueryHelper.getNumberOfSubscriptions(appContext),
                                ratePromptSubscribedToSeriesDisplayCount)) {
                    AppExecutors.getInstance().mainThread.execute { if (activity != null) requestRating(activity, Trigger.SUBSCRIBED_TO_SERIES) }
                }
            }
        }
    }

    @VisibleForTesting
    fun canAskRate(lastRatePromptDisplayTimestamp: Long, lastCrashTimestamp: Long): Boolean {
        // HOUR_IN_MILLIS is one hour, and division truncates. A gap of 47 h 59 min gives 47 and
        // fails the 48-hour check.
        val currentHoursSinceLastRatePromptDisplay = (System.currentTimeMillis() - lastRatePromptDisplayTimestamp) / DateUtils.HOUR_IN_MILLIS
        val currentHoursSinceLastCrash = (System.currentTimeMillis() - lastCrashTimestamp) / DateUtils.HOUR_IN_MILLIS

        // Both gaps must reach 48 whole hours. Example: a prompt shown 50 h ago and a crash 10 h
        // ago give 50 and 10, so the result is false. A timestamp in the future gives a negative
        // gap and also yields false.
        return currentHoursSinceLastRatePromptDisplay.toInt() >= 48 // Minimum 48 hours before AskRateDialog can be re-displayed
                && currentHoursSinceLastCrash.toInt() >= 48 // Minimum 48 hours since last app crash
    }

    @VisibleForTesting
    fun canAskRateEpisodeAddedToStreamList(
            lastRatePromptDisplayTimestamp: Long,
            lastCrashTimestamp: Long,
            episodeInStreamPlaylistCount: Int,
            ratePromptDisplayCountForAddToStreamPlaylistTrigger: Int): Boolean {
        // Conditions short-circuit left to right, so the time check runs last. Example: 3
        // episodes, count 0, prompt 60 h ago and crash 100 h ago give true. With only 1 episode
        // the result is false at once.
        return episodeInStreamPlaylistCount >= 2 // Minimum of 2 episodes in Streams playlist
                && canDisplayRatePromptAgainForAddToStreamPlayListTrigger(ratePromptDisplayCountForAddToStreamPlaylistTrigger) // Limit to 1 display for this trigger
                && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    @VisibleForTesting
    fun canAskRateEpisodeDownloaded(
            lastRatePromptDisplayTimestamp: Long,
            lastCrashTimestamp: Long,
            downloadsCountSinceAppInstall: Int,
            ratePromptDisplayCountForEpisodeDownloadedTrigger: Int): Boolean {
        // Example: 4 downloads give false whatever the timestamps. 5 downloads with count 0 and
        // both gaps over 48 h give true.
        return downloadsCountSinceAppInstall >= 5 // Minimum of 5 episodes downloaded since app install
                && canDisplayRatePromptAgainForDownloadTrigger(ratePromptDisplayCountForEpisodeDownloadedTrigger) // Limit to 1 display for this trigger
                && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    @VisibleForTesting
    fun canAskRatePlaybackStarted(
            lastRatePromptDisplayTimestamp: Long,
            lastCrashTimestamp: Long,
            playedEpisodesCount: Int,
            ratePromptDisplayCountForPlayTrigger: Int): Boolean {
        // Example: 24 played episodes fail. 25 with count 0 and both gaps over 48 h pass.
        return playedEpisodesCount >= 25 // Minimum of 25 episodes with playback position
                && canDisplayRatePromptAgainForPlaybackTrigger(ratePromptDisplayCountForPlayTrigger) // Limit to 1 display for this trigger
                && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    @VisibleForTesting
    fun canAskRateSubscribedToSeries(
            lastRatePromptDisplayTimestamp: Long,
            lastCrashTimestamp: Long,
            subscriptionsCount: Int,
            ratePromptDisplayCountForSubscribeTrigger: Int): Boolean {
        // Only exact multiples pass: 10, 20 and 30 do and 15 does not. A count of 0 also satisfies
        // this test.
        return subscriptionsCount % 10 == 0 // Ask on reaching every milestone of 10 subscriptions
                && canDisplayRatePromptAgainForSubscribeTrigger(ratePromptDisplayCountForSubscribeTrigger) // Limit to 2 displays for this trigger
                && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    /**
     * requestReviewFlow is asynchronous, and launchReviewFlow runs only when it succeeds. A failed
     * request ends silently with nothing shown. A new ReviewManager is created on each call.
     */
    fun requestInAppReview(activity: Activity) {
        val manager: ReviewManager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }
}
