/*
 * Keeps a list of blacklisted substrings and uses it to block feed imports, filter search results
 * and remove feeds the user already subscribes to that match. initialize parses the
 * comma-separated list. When the list's hash differs from the stored one, it scans subscriptions
 * on a disk thread and stores the matching feed links as pending removals.
 * checkPendingContentRemoval later lists those links in a dialog that cannot be cancelled, and
 * confirming deletes their channel rows. Matching is always a plain substring test of a link
 * against each entry.
 */
package com.melrolin.blacklist

import android.app.Activity
import android.content.Context

import com.melrolin.R
import com.melrolin.database.DB
import com.melrolin.repository.QueryHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.subscribe.search.SearchSeries
import com.melrolin.utils.AppExecutors
import com.melrolin.utils.Events

import com.afollestad.materialdialogs.MaterialDialog

import de.greenrobot.event.EventBus

object FeedsBlacklistManager {

    /**
     * Every check here reads this list, and it stays empty until initialize runs.
     */
    var blacklistedFeeds: List<String> = emptyList()

    private fun checkBlacklistedContent(context: Context, commaSeparatedBlacklist: String) {
        val blacklistedContentHashCode = commaSeparatedBlacklist.hashCode()
        // The stored hash is of the raw string, so changing only the spacing or the order of
        // entries still triggers a rescan.
        if (commaSeparatedBlacklist.hashCode() != PrefUtils.getFeedsBlacklistHashcode(context)) {
            // Copied into a local so the background task uses the list as it was at this call.
            val blacklist = blacklistedFeeds
            AppExecutors.getInstance().diskIO.execute(Runnable {
                val subscriptionFeeds = QueryHelper.getSubscriptionsFeeds(context)
                val disallowedFeeds = ArrayList<String>()
                for (feed in subscriptionFeeds) {
                    if (blacklist.any { feed.contains(it) }) {
                        disallowedFeeds.add(feed)
                    }
                }
                if (disallowedFeeds.isNotEmpty()) {
                    PrefUtils.setBlacklistedFeedsToBeRemoved(context, disallowedFeeds.toSet())
                    EventBus.getDefault().post(Events.BlacklistedContentUpdated())
                }
                // Saved even when nothing matched, so the same list is not scanned again on the
                // next start.
                PrefUtils.setFeedsBlacklistHashcode(context, blacklistedContentHashCode)
            })
        }
    }

    @JvmStatic
    fun filterSearchSeries(list: MutableList<SearchSeries>?) {
        if (!list.isNullOrEmpty() && blacklistedFeeds.isNotEmpty()) {
            // Filters in place, dropping any series whose url contains an entry.
            list.removeAll { series -> blacklistedFeeds.any { series.url.contains(it) } }
        }
    }

    @JvmStatic
    fun checkPendingContentRemoval(activity: Activity) {
        val blacklistedContentToBeRemoved: Set<String>? =
            PrefUtils.getBlacklistedFeedsToBeRemoved(activity)
        if (blacklistedContentToBeRemoved.isNullOrEmpty()) {
            return
        }
        // Pending removals stay stored, so they are offered again on a later call.
        if (activity.isFinishing) {
            return
        }
        val dialogMessage = StringBuilder(activity.getString(R.string.blacklisted_content_message))
        for (feed in blacklistedContentToBeRemoved!!) {
            dialogMessage.append("\n").append(feed)
        }
        // The removal gets the application context, so the work does not hold on to the activity
        // after the dialog closes.
        MaterialDialog.Builder(activity).cancelable(false)
            .content(dialogMessage.toString())
            .positiveText(R.string.blacklisted_content_remove)
            .onPositive { _, _ ->
                removeBlacklistedContent(activity.applicationContext, blacklistedContentToBeRemoved)
            }
            .show()
    }

    private fun removeBlacklistedContent(context: Context, blacklistedContentToBeRemoved: Set<String>) {
        AppExecutors.getInstance().getThreads(1).execute {
            val failedDeletions: MutableSet<String> = LinkedHashSet()
            for (feed in blacklistedContentToBeRemoved) {
                val rowsAffected = context.contentResolver.delete(
                        DB.Channel.CONTENT_URI, "ch_feedlink =?", arrayOf(feed))
                // A feed with zero deleted rows stays pending for the next prompt. If every delete
                // removed a row, the pending set is cleared.
                if (rowsAffected == 0) {
                    failedDeletions.add(feed)
                }
            }
            if (failedDeletions.isNotEmpty()) {
                PrefUtils.setBlacklistedFeedsToBeRemoved(context, failedDeletions)
            } else {
                PrefUtils.setBlacklistedFeedsToBeRemoved(context, null)
            }
        }
    }

    fun initialize(context: Context, commaSeparatedBlacklist: String) {
        this.blacklistedFeeds = if (commaSeparatedBlacklist.isNotEmpty()) {
            // "a, b" becomes ["a", "b"]. Empty items ("a,,b," or an empty input) leave no entries:
            // an empty entry would match every URL.
            commaSeparatedBlacklist.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        } else {
            emptyList()
        }
        checkBlacklistedContent(context, commaSeparatedBlacklist)
    }

    @JvmStatic
    fun canImportFeed(uri: String?): Boolean {
        // Null or empty uris are always allowed. Otherwise, for example, the entry "abc" blocks
        // "xabcx" because it is a substring.
        if (uri.isNullOrEmpty()) {
            return true
        }

        for (blacklistedFeed in blacklistedFeeds) {
            if (uri.contains(blacklistedFeed)) {
                return false
            }
        }
        return true
    }

    private fun debugLog(message: String) {
    }
}
