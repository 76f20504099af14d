/*
 * Resolves which episode to play on a background thread and hands it to Playback. A loader gets
 * either an episode id or the current track, plus a direction. The background step picks the
 * target id: the last played one from preferences when none is given, or the neighbour in the
 * audio-only playlist. It reads that episode, its channel image, chapters and cover art into a
 * SongInfo, and marks it as a stream unless the downloaded file exists. Back on the main thread it
 * starts playback with the result, or, when nothing was found, stops or resolves the buffering
 * state.
 */
package com.melrolin.media.playback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.melrolin.App;
import com.melrolin.Filter;
import com.melrolin.database.DB;
import com.melrolin.media.SongInfo;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.ChapterCursor;
import com.melrolin.utils.Misc;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TrackLoader extends AsyncTask<Void, Void, SongInfo> {
    /**
     * Direction codes: 0 loads the id itself, JUMP_TO_PREVIOUS moves back, and any other value
     * moves forward.
     */
    static final int JUMP_TO_NEXT = -16;
    static final int JUMP_TO_PREVIOUS = -32;

    private final Context context;
    private final int direction;
    private final ContentResolver cres;
    private final Playback playback;
    private final SharedPreferences prefs;

    private SongInfo oldSonginfo;
    private Long id;
    private SongInfo songinfo;

    public TrackLoader(@Nullable Long id, int direction, Playback playback, Context context) {
        this.id = id;
        this.direction = direction;
        this.playback = playback;
        this.context = context;
        cres = context.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps the old track so playlist order can depend on whether it was a stream.
     */
    public TrackLoader(@Nullable SongInfo oldSonginfo, int direction, Playback playback, Context context) {
        this.oldSonginfo = oldSonginfo;
        this.id = oldSonginfo != null ? oldSonginfo.id : null;
        this.playback = playback;
        this.direction = direction;
        this.context = context;
        cres = context.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    /**
     * Example: with list [4, 7, 9], current 7 gives 9 and current 9 gives -1. An empty list gives
     * -1, since the index and size - 1 are both -1.
     */
    private Long findNextAudioTrack(long current) {
        List<Long> audioEpisodesIds = getCurrentPlayListWithoutVideo();
        int current_index = audioEpisodesIds.lastIndexOf(current);

        /** last track playing ? */
        if (current_index == audioEpisodesIds.size() - 1) {
            return -1L;
        }
        return audioEpisodesIds.get(current_index + 1);
    }

    /**
     * Reversing lets the same next-element step find the earlier episode. Example: [4, 7, 9]
     * becomes [9, 7, 4], so current 7 gives 4 and current 4 gives -1.
     */
    private long findPreviousAudioTrack(long current_id) {
        List<Long> audioEpisodesIds = getCurrentPlayListWithoutVideo();
        Collections.reverse(audioEpisodesIds);
        int current_index = audioEpisodesIds.lastIndexOf(current_id);

        /** first track playing ? */
        if (current_index == audioEpisodesIds.size() - 1) {
            return -1;
        }
        return audioEpisodesIds.get(current_index + 1);
    }

    private List<Long> getCurrentPlayListWithoutVideo() {
        String column_order;
        List<Long> items = new LinkedList<Long>();
        String order;
        // Streams and classic mode order by playlist position; otherwise the downloads filter's
        // order is used, falling back to queue order ascending.
        if((oldSonginfo != null && oldSonginfo.isStream) || PrefUtils.getClassicMode(context)) {
            column_order = "ep_playlist";
            order = "ep_playlist" + " ASC";
        } else {
            Filter downloadsFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, context);
            column_order = "ep_queue";
            order = downloadsFilter.getOrder(null);
            if(TextUtils.isEmpty(order)) {
                order = "ep_queue" + " ASC";
            }
        }
        // Only ids with a value in the ordering column and not flagged as video are returned.
        Cursor c = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"_id"},
                column_order + " IS NOT NULL AND " + "ep_isvideo" + " != ?",
                new String[]{"1"},
                order);
        while (c.moveToNext()) {
            items.add(c.getLong(0));
        }
        c.close();
        return items;
    }

    public void execute() {
        // Runs on the shared thread pool, so loaders do not queue behind other AsyncTasks on the
        // default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before loading, so controllers show buffering at once.
        playback.updateState(PlaybackStateCompat.STATE_BUFFERING);
    }

    @Override
    protected SongInfo doInBackground(Void... params) {
        if(id == null) {
            // Without an id, the episode last saved by TrackSaver is used, or 0 if none was saved.
            id = prefs.getLong("lastplayed", 0);
        }

        boolean preserve = true;
        switch (direction) {
            // Direction 0 keeps the id, and the default branch covers JUMP_TO_NEXT. When no next
            // track exists the id becomes -1, which matches no row, so songinfo stays null.
            case 0:
                break;
            default:
                id = findNextAudioTrack(id);
                break;
            case JUMP_TO_PREVIOUS:
                long lastId = findPreviousAudioTrack(id);
                if (lastId == -1) {
                    /** no previous track: restart the current one from the beginning */
                    preserve = false;
                } else {
                    id = lastId;
                }
                break;
        }

        songinfo = null;
        String selection = "_id = ?";
        String args[] = {String.valueOf(id)};
        Cursor c = cres.query(DB.Episode.CONTENT_URI, null, selection, args, null);
        if (c != null) {
            if (c.moveToFirst()) {
                songinfo = new SongInfo();
                songinfo.id = id;
                // When jumping back finds no earlier track, the saved position is dropped, so the
                // current one restarts at 0.
                songinfo.position = preserve ? c.getInt(c.getColumnIndex("ep_position")) : 0;
                songinfo.title = c.getString(c.getColumnIndex("ep_title")) + "";
                songinfo.url = c.getString(c.getColumnIndex("ep_url")) + "";
                songinfo.artist = c.getString(c.getColumnIndex("ch_title"));
                songinfo.pubtime = c.getLong(c.getColumnIndex("ep_pubtime"));
                songinfo.description = c.getString(c.getColumnIndex("ep_description")) + "";

                final File saveDir = App.getInstance().getDownloadDir();
                songinfo.filePath = new File(saveDir, Misc.makeFileName(songinfo.url, c.getString(c.getColumnIndex("ep_hash")))).getAbsolutePath();

                final String parent = c.getString(c.getColumnIndex("ep_parent"));
                final String hash = c.getString(c.getColumnIndex("ep_hash"));
                songinfo.chaptercursor = new ChapterCursor(hash, context);
                if (!songinfo.chaptercursor.hasChapters()) {
                    songinfo.chaptercursor = null;
                }
                Cursor channelCursor = cres.query(DB.Channel.CONTENT_URI, new String[]{"ch_imageurl"}, "_id = ?",
                        new String[]{parent}, null);
                if (channelCursor.moveToFirst()) {
                    songinfo.imageUrl = channelCursor.getString(channelCursor.getColumnIndex("ch_imageurl"));
                }

                channelCursor.close();

                // The track counts as local only if its file exists in the download directory;
                // otherwise it streams from the URL.
                File file = new File(songinfo.filePath);
                if (file.exists()) {
                    songinfo.isStream = false;
                } else {
                    songinfo.isStream = true;
                }

                if(!TextUtils.isEmpty(songinfo.imageUrl)) {
                    // When an image URL is set, cover art is read from a cache file named after
                    // that URL's hash code.
                    File artFile = new File(context.getExternalCacheDir(),
                            String.valueOf(songinfo.imageUrl.hashCode()) + ".png");
                    songinfo.bitmap = Misc.decodeInSampleSize(artFile.getAbsolutePath(), 500);
                }
            }
        }
        if (c != null) {
            c.close();
        }
        return songinfo;
    }

    @Override
    protected void onPostExecute(SongInfo result) {
        // A failed skip resolves the buffering state set in onPreExecute, while a failed direct
        // load stops playback.
        if(result == null) {
            if(direction != 0) {
                playback.invalidatePlayPauseIfBuffering();
            } else {
                playback.handleStop();
            }
        } else {
            playback.prepareAndPlay(result);
        }
    }
}
