/*
 * Handles the rating pre-prompt dialog's actions for one trigger. rateDisplayed records the
 * display time and bumps that trigger's display count, which AskRateHelper later reads to cap and
 * space out prompts. The other two methods open support or start the in-app review.
 */
package com.melrolin.ratings

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.SupportHelper
import timber.log.Timber

class AskRateDialogPresenter(private val context: Context,
                             private val trigger: String?) {

    fun contactSupport() {
        SupportHelper.contactSupport(context)
    }

    fun rateDisplayed() {
        val currTimeMs = System.currentTimeMillis()
        // Written for every display, whatever the trigger. canAskRate requires 48 hours to have
        // passed since this value.
        PrefUtils.setRatePromptDisplayTimestamp(context, currTimeMs)

        // A null or empty trigger, or a string matching no Trigger constant, leaves all counts
        // unchanged.
        if (!TextUtils.isEmpty(trigger)) {
            when (trigger) {
                AskRateHelper.Trigger.ADD_TO_STREAM_PLAYLIST -> {
                    Timber.d("rateDisplayed: " + AskRateHelper.Trigger.ADD_TO_STREAM_PLAYLIST)
                    // Read-then-write increment: a stored 0 becomes 1, which already blocks this
                    // trigger because its cap is one display.
                    PrefUtils.setRatePromptAddToStreamPlaylistDisplayCount(context, PrefUtils.getRatePromptAddToStreamPlaylistDisplayCount(context).plus(1))
                }
                AskRateHelper.Trigger.EPISODE_DOWNLOADED -> {
                    Timber.d("rateDisplayed: " + AskRateHelper.Trigger.EPISODE_DOWNLOADED)
                    PrefUtils.setRatePromptEpisodeDownloadedDisplayCount(context, PrefUtils.getRatePromptEpisodeDownloadedDisplayCount(context).plus(1))
                }
                AskRateHelper.Trigger.PLAYBACK_STARTED -> {
                    Timber.d("rateDisplayed: " + AskRateHelper.Trigger.PLAYBACK_STARTED)
                    PrefUtils.setRatePromptPlaybackStartedDisplayCount(context, PrefUtils.getRatePromptPlaybackStartedDisplayCount(context).plus(1))
                }
                AskRateHelper.Trigger.SUBSCRIBED_TO_SERIES -> {
                    Timber.d("rateDisplayed: " + AskRateHelper.Trigger.SUBSCRIBED_TO_SERIES)
                    // The cap here is two: counts 0 and 1 still allow a prompt, and after this
                    // increment a count of 2 does not.
                    PrefUtils.setRatePromptSubscribedToSeriesDisplayCount(context, PrefUtils.getRatePromptSubscribedToSeriesDisplayCount(context).plus(1))
                }
            }
        }
    }

    fun rateTheApp(activity: Activity) {
        PrefUtils.setRateAppConfirmedInPrePrompt(context, true)

        AskRateHelper.requestInAppReview(activity)
    }
}
