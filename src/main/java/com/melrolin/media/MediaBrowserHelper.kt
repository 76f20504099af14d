/*
 * Builds the media-browser tree that `MediaBrowserServiceCompat` serves to browsing clients.
 * `getRoot` returns the root id together with content-style hints. `loadChildren` answers the root
 * with a fixed menu at once and sends every other id to `browseMediaItem`. Series and episode
 * lists are built from content-provider queries on the disk IO executor. Each loader detaches the
 * result first and later posts `sendResult` to the main thread through `runOnMainThread`. Series
 * items carry a prefixed media id, so when a client opens one, the request routes back to
 * `loadEpisodes`, which strips the prefix to get the series id.
 */
package com.melrolin.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.media.MediaBrowserServiceCompat
import com.melrolin.Filter
import com.melrolin.R
import com.melrolin.database.DB
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.AppExecutors
import com.melrolin.utils.DateTimeUtils

object MediaBrowserHelper {
    
    /**
     * Created the first time `runOnMainThread` is called and reused afterwards; it is bound to the
     * main looper.
     */
    private var mainThread: Handler? = null
    
    /**
     * The media ids for the fixed menu entries are compared against incoming parent ids by exact
     * match. Only `SERIES_PREFIX` is matched with `startsWith`.
     */
    private enum class MediaId(val id: String) {
        ROOT("com.melrolin.mediaroot"),
        PODCASTS("com.melrolin.media.podcasts"),
        EPISODES("com.melrolin.media.episodes"),
        DOWNLOADS("com.melrolin.media.downloads"),
        STREAMS("com.melrolin.media.streams"),
        PLAYLIST("com.melrolin.media.playlist"),
        /**
         * The series id is appended directly after the trailing slash. For example, series id 42
         * becomes "com.melrolin.media.series/42".
         */
        SERIES_PREFIX("com.melrolin.media.series/")
    }
    
    /**
     * Row caps passed to the queries: 100 series, 100 episodes for a single series, and 250
     * episodes for the filtered lists.
     */
    private enum class ContentLoaderLimit(val limit: Int) {
        SERIES(100),
        SERIES_EPISODES(100),
        EPISODES(250)
    }
    
    @JvmStatic
    fun getRoot(): MediaBrowserServiceCompat.BrowserRoot {
        val rootId = MediaId.ROOT.id
        // browsable items as grid, playable items as list
        val extras = Bundle().apply {
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
        }
        return MediaBrowserServiceCompat.BrowserRoot(rootId, extras)
    }
    
    /**
     * The root is answered synchronously. Every other parent id is either answered immediately or
     * detached and answered later, so every request gets exactly one `sendResult`.
     */
    @JvmStatic fun loadChildren(context: Context, parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        if (MediaId.ROOT.id == parentId) {
            result.sendResult(getTopLevelMenuMediaItems(context))
        } else {
            browseMediaItem(context, parentId, result)
        }
    }
    
    /**
     * An unknown parent id receives an empty list at once rather than being left unanswered.
     */
    private fun browseMediaItem(context: Context, parentId: String, appResult: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        when {
            MediaId.PODCASTS.id == parentId -> loadSeries(context, appResult)
            MediaId.EPISODES.id == parentId ||
            MediaId.DOWNLOADS.id == parentId ||
            MediaId.STREAMS.id == parentId ||
            MediaId.PLAYLIST.id == parentId ||
            parentId.startsWith(MediaId.SERIES_PREFIX.id) -> loadEpisodes(context, parentId, appResult)
            else -> appResult.sendResult(emptyList())
        }
    }
    
    /**
     * Always contains the podcasts, episodes and downloads entries. In addition it holds playlist
     * in classic mode, or streams when playlist streams are enabled, and never both; classic mode
     * takes precedence.
     */
    private fun getTopLevelMenuMediaItems(context: Context): MutableList<MediaBrowserCompat.MediaItem> {
        val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()
        mediaItems.add(buildTopLevelMenuItem(MediaId.PODCASTS.id, context.getString(R.string.tab_PODCASTS)))
        mediaItems.add(buildTopLevelMenuItem(MediaId.EPISODES.id, context.getString(R.string.tab_EPISODES)))
        mediaItems.add(buildTopLevelMenuItem(MediaId.DOWNLOADS.id, context.getString(R.string.tab_DOWNLOADS)))
        if (PrefUtils.getClassicMode(context)) {
            mediaItems.add(buildTopLevelMenuItem(MediaId.PLAYLIST.id, context.getString(R.string.tab_PLAYLIST)))
        } else if (PrefUtils.playlistStreamsEnabled(context)) {
            mediaItems.add(buildTopLevelMenuItem(MediaId.STREAMS.id, context.getString(R.string.tab_STREAMS)))
        }
        return mediaItems
    }
    
    private fun buildTopLevelMenuItem(rootId: String, title: String): MediaBrowserCompat.MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(rootId)
            .setTitle(title)
            .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }
    
    /**
     * The raw series id is wrapped with `SERIES_PREFIX`, so opening this item sends `loadChildren`
     * into `loadEpisodes` with the series id recoverable.
     */
    private fun buildSeriesItem(id: String, title: String?, iconUri: Uri?): MediaBrowserCompat.MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(buildSeriesMediaId(id))
            .setTitle(title)
            .setIconUri(iconUri)
            .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }
    
    /**
     * The raw episode `_id` is used as the media id, and the item is playable rather than
     * browsable. `isPlayed` is checked before `hasProgress`, so a finished episode reports status
     * 2 even though it also has progress.
     */
    private fun buildEpisodeItem(episodeId: String, title: String?, subtitle: String?, imageUri: Uri?, hasProgress: Boolean, isPlayed: Boolean): MediaBrowserCompat.MediaItem {
        val descriptionBuilder = MediaDescriptionCompat.Builder()
            .setMediaId(episodeId)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setIconUri(imageUri)
            
        // playback status: 2 fully played, 1 partially played, 0 not played
        val extras = Bundle().apply {
            putInt("android.media.extra.PLAYBACK_STATUS", if (isPlayed) 2 else if (hasProgress) 1 else 0)
        }
        
        val description = descriptionBuilder.setExtras(extras).build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }
    
    private fun loadSeries(context: Context, appResult: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Detaching tells the framework the answer will come later. Without it, returning from
        // this method with no result sent would not be allowed, since the list is built on another
        // thread.
        appResult.detach()
        AppExecutors.getInstance().diskIO.execute(object : Runnable {
            override fun run() {
                var serieses = mutableListOf<MediaBrowserCompat.MediaItem>()
                val filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, context)
                val cols = arrayOf("_id", "ch_title", "ch_imageurl")
                val sortLimit: Int = ContentLoaderLimit.SERIES.limit
                // The channel filter supplies the URI, the selection, its arguments and the order
                // string, with the 100-row cap included in the order.
                val seriesCursor = context.contentResolver.query(filter.getUri(), cols, filter.getSelection(), filter.getSelectionArgs(), filter.getOrder(sortLimit))
                if (seriesCursor != null)
                    if (seriesCursor.moveToFirst()) {
                        val id = seriesCursor.getColumnIndex("_id")
                        val chTitle = seriesCursor.getColumnIndex("ch_title")
                        val chImage = seriesCursor.getColumnIndex("ch_imageurl")
                        while (!seriesCursor.isAfterLast) {
                            val chId = seriesCursor.getString(id)
                            val title = seriesCursor.getString(chTitle)
                            val image = seriesCursor.getString(chImage)
                            // A null or empty image URL gives an item with no icon instead of a
                            // parsed empty URI.
                            val imageUri = if (image.isNullOrEmpty()) null else Uri.parse(image)
                            // `!!` throws if a row's `_id` is null, which stops the load before
                            // any result is sent.
                            serieses.add(buildSeriesItem(chId!!, title, imageUri))
                            seriesCursor.moveToNext()
                        }
                    }
                
                // The cursor is closed whether or not it returned any rows; a null cursor or an
                // empty one both lead to an empty list being sent.
                seriesCursor?.close()
                
                // `sendResult` is posted to the main thread rather than called from the disk IO
                // thread.
                runOnMainThread(Runnable { appResult.sendResult(serieses) })
            }
        })
    }
    
    private fun loadEpisodes(context: Context, parentId: String, appResult: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Detached for the same reason as in `loadSeries`, so every path below must end in exactly
        // one posted `sendResult`.
        appResult.detach()
        AppExecutors.getInstance().diskIO.execute(object : Runnable {
            override fun run() {
                var episodes = mutableListOf<MediaBrowserCompat.MediaItem>()
                val cols = arrayOf("_id", "ep_title", "ep_pubtime", "ep_dur", "ch_imageurl", "ep_listened")
                var baseContentUri: Uri
                var args: Array<String>?
                var sortParam: String?
                var selectionParam: String?
                
                if (parentId.startsWith(MediaId.SERIES_PREFIX.id)) {
                    // show the episodes of the series (parent id has the series id data)
                    val seriesId = parseSeriesIdFromSeriesMediaId(parentId)
                    baseContentUri = DB.Episode.CONTENT_URI
                    args = arrayOf(seriesId)
                    // The cap is added to the order string, so the query returns the newest 100
                    // episodes; for example, `ep_pubtime DESC LIMIT 100`.
                    sortParam = "ep_pubtime DESC LIMIT " + ContentLoaderLimit.SERIES_EPISODES.limit
                    selectionParam = "ep_parent =?"
                    
                } else {
                    var filter: Filter? = null
                    when (parentId) {
                        MediaId.EPISODES.id -> {
                            filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, context)
                            selectionParam = filter.getSelection()
                        }
                        MediaId.DOWNLOADS.id -> {
                            filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, context)
                            // Downloads additionally leave out any episode whose `ep_error` is
                            // neither null nor empty.
                            selectionParam = filter.getSelection() + " AND (ep_error IS NULL OR ep_error ='')"
                        }
                        MediaId.STREAMS.id, MediaId.PLAYLIST.id -> {
                            filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.secondaryplaylist, context)
                            selectionParam = filter.getSelection()
                        }
                        else -> selectionParam = null
                    }
                    
                    
                    // `filter` stays null only in the else branch. Because the result was detached, an
                    // empty list must still be sent here rather than returning silently.
                    if (filter == null) {
                        runOnMainThread(Runnable { appResult.sendResult(emptyList()) })
                        return
                    }
                    
                    baseContentUri = filter.getUri()
                    args = filter.getSelectionArgs()
                    sortParam = filter.getOrder(ContentLoaderLimit.EPISODES.limit)
                }
                
//               ADD CLAUSE FILTERING OUT VIDEO PODCASTS
                selectionParam = if (!selectionParam.isNullOrEmpty()) {
                    selectionParam + " AND ep_isvideo != 1"
                } else {
                    "ep_isvideo != 1"
                }
                
                val inboxCursor = context.contentResolver.query(baseContentUri, cols, selectionParam, args, sortParam)
                
                if (inboxCursor != null)
                    if (inboxCursor.moveToFirst()) {
                        val id = inboxCursor.getColumnIndex("_id")
                        val epTitle = inboxCursor.getColumnIndex("ep_title")
                        val pubTime = inboxCursor.getColumnIndex("ep_pubtime")
                        val epDur = inboxCursor.getColumnIndex("ep_dur")
                        val epImage = inboxCursor.getColumnIndex("ch_imageurl")
                        val epListened = inboxCursor.getColumnIndex("ep_listened")
                        while (!inboxCursor.isAfterLast) {
                            val epId = inboxCursor.getString(id)
                            val title = inboxCursor.getString(epTitle)
                            val epPubtime = inboxCursor.getLong(pubTime)
                            val epDuration = inboxCursor.getLong(epDur)
                            val image = inboxCursor.getString(epImage)
                            val listened = inboxCursor.getInt(epListened)
                            val imageUri = if (image.isNullOrEmpty()) null else Uri.parse(image)
                            
                            
                            // An `ep_listened` value of 10000 or more marks the episode as played;
                            // any value above 0 marks it as having progress.
                            val isFinished = listened >= 10000
                            val hasProgress = listened > 0
                            
                            // The subtitle is the duration text followed by the short age, joined
                            // with a bullet. For example, duration `D` and age `A` give `D • A`.
                            // If the duration text is empty, the age alone is used; if the age is
                            // empty, the duration stays unchanged.
                            var subtitle = DateTimeUtils.millisecondsToDurationText(context, epDuration, true)
                            val timeAgoText = DateTimeUtils.getTimeAgoShort(context, epPubtime)
                            if (!timeAgoText.isNullOrEmpty()) {
                                if (subtitle.isNullOrEmpty()) {
                                    subtitle = timeAgoText
                                } else {
                                    subtitle += " \u2022 $timeAgoText"
                                }
                            }
                            
                            episodes.add(buildEpisodeItem(epId!!, title, subtitle, imageUri, hasProgress, isFinished))
                            inboxCursor.moveToNext()
                        }
                    }
                inboxCursor?.close()
                
                // The episode list is posted to the main thread, the same way as in `loadSeries`.
                runOnMainThread(Runnable { appResult.sendResult(episodes) })
            }
        })
    }
    
    private fun buildSeriesMediaId(seriesId: String): String {
        return MediaId.SERIES_PREFIX.id + seriesId
    }
    
    /**
     * Removes the prefix text to recover the series id; for example,
     * "com.melrolin.media.series/42" becomes "42".
     */
    private fun parseSeriesIdFromSeriesMediaId(seriesMediaId: String): String {
        return seriesMediaId.replace(MediaId.SERIES_PREFIX.id, "")
    }
    
    /**
     * Lazily creates the shared main-looper handler and posts the runnable, so the result
     * callbacks run on the main thread even when started from disk IO threads.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (mainThread == null) {
            mainThread = Handler(Looper.getMainLooper())
        }
        mainThread?.post(runnable)
    }
}
