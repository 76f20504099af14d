/*
 * Turns millisecond durations and timestamps into display text. Both functions treat zero or less
 * as unknown and return an empty string before any resource is read.
 */
package com.melrolin.utils

import android.content.Context
import com.melrolin.R

/**
 * Duration and "time ago" texts for the episode rows, the episode details and the browse tree.
 */
object DateTimeUtils {

    /**
     * Formats a duration in milliseconds: "1 h 05 min" / "45 min" when [abbreviated], else
     * "1:05:00" / "45:00". Zero or a negative value (unknown duration) gives an empty text.
     */
    fun millisecondsToDurationText(context: Context, durationMs: Long, abbreviated: Boolean): String {
        if (durationMs <= 0) {
            return ""
        }
        // Integer division drops the remainder. So 3,900,500 ms gives 3,900 s: hours 1, minutes 5,
        // seconds 0. Anything under one second becomes 0 s.
        val totalSeconds = durationMs / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        if (!abbreviated) {
            return android.text.format.DateUtils.formatElapsedTime(totalSeconds)
        }
        // The largest non-zero unit picks the branch, so 45 s shows as seconds only and 1 h 0 min
        // still uses the hours form.
        return when {
            hours > 0 -> context.getString(R.string.duration_hours_minutes, hours, minutes)
            minutes > 0 -> context.getString(R.string.duration_minutes, minutes)
            else -> context.getString(R.string.duration_seconds, seconds)
        }
    }

    /**
     * Short relative time ("3d", "5 minutes") of a timestamp in milliseconds; empty for 0 (unknown).
     */
    fun getTimeAgoShort(context: Context, timeMs: Long): String {
        if (timeMs <= 0) {
            return ""
        }
        // Negative timestamps are also empty here; TimeFormatter formats positive ones.
        return TimeFormatter(context).formatShort(timeMs)
    }
}
