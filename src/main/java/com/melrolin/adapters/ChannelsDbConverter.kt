/*
 * Turns every row of a channels cursor into ChannelItem.Channel values. It starts from the first
 * row and stops at the end, or earlier if the cursor gets closed. Columns are looked up by name on
 * each row, and integer flags count as true only when equal to 1.
 */
package com.melrolin.adapters

import android.annotation.SuppressLint
import android.database.Cursor
import com.melrolin.utils.Misc

object ChannelsDbConverter {

    /**
     * getColumnIndex returns -1 for a missing column, which the lint check flags; every listed
     * column must be in the cursor's projection.
     */
    @SuppressLint("Range")
    fun convert(cursor: Cursor): List<ChannelItem.Channel> {
        val channels = mutableListOf<ChannelItem.Channel>()
        // An empty cursor yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val title = cursor.getString(cursor.getColumnIndex("ch_title"))
                val feedLink = cursor.getString(cursor.getColumnIndex("ch_feedlink"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("ch_imageurl"))
                val autoDownload = cursor.getInt(cursor.getColumnIndex("ch_autod")) == 1
                val notifications = cursor.getInt(cursor.getColumnIndex("ch_notif")) == 1
                val disabled = cursor.getInt(cursor.getColumnIndex("ch_disabled")) == 1
                val lastCheck = cursor.getLong(cursor.getColumnIndex("ch_lastcheck"))
                val countNewAfterLastRefresh = cursor.getLong(cursor.getColumnIndex("ch_newcount"))
                // The stored stack trace text is deserialized through Misc and cast to a nullable
                // Exception. Null stays null, but an object of another type makes the cast throw.
                val exception = Misc.deserializeBase64Object(cursor.getString(cursor.getColumnIndex("ch_stacktrace"))) as Exception?
                val lastEpisodeTime = cursor.getLong(cursor.getColumnIndex("ch_leptime"))
                // title and feedLink are asserted non-null, so a row missing either throws instead
                // of being skipped.
                channels.add(
                    ChannelItem.Channel(
                        id = id,
                        title = title!!,
                        feedLink = feedLink!!,
                        imageUrl = imageUrl,
                        autoDownload = autoDownload,
                        notifications = notifications,
                        disabled = disabled,
                        lastCheck = lastCheck,
                        countNewAfterLastRefresh = countNewAfterLastRefresh,
                        exception = exception,
                        metaLastEpisodeTime = lastEpisodeTime,
                    )
                )

            } while (!cursor.isClosed && cursor.moveToNext())
        }
        return channels
    }
}
