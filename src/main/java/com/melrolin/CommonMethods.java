/*
 * Static helpers that act on episodes and channels by writing rows of DB.Episode and DB.Channel
 * through the content resolver, sending intents to ServiceDownload, or sending commands to the
 * media session. Episode state lives in columns rather than in memory: ep_playlist marks
 * secondary-queue membership, ep_listened holds listened progress scaled by 100, and
 * ep_is_download_locked guards deletion. Several methods move provider work off the caller's
 * thread, using the disk executor, an AsyncTask or a plain Thread, and post anything that touches
 * the UI back to the main thread. The remaining methods query or update on whatever thread calls
 * them.
 */
package com.melrolin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.download.worker.DeleteDownloadWorker;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.VideoPlayer;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.repository.QueryHelper;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class CommonMethods {
    private static final String TAG = "CommonMethods";

    /**
     * The private constructor stops instantiation, since every member is reached statically.
     */
    private CommonMethods() {

    }

    /**
     * Stamps ep_playlist with the current time; any non-null value puts the episode in the
     * secondary playlist, and clearSecondaryPlaylist and deleteFromPlaylist set it back to null.
     * Unlike toggleSecondaryQueue, this also posts an EventBus event so subscribers learn about
     * the addition. The update runs on the caller's thread.
     */
    public static void addToSecondaryQueue(Context context, Long id) {
        ContentValues cv = new ContentValues();
        cv.put("ep_playlist", System.currentTimeMillis());
        context.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
                "_id = ?", new String[]{String.valueOf(id)});
        EventBus.getDefault().post(new Events.EpisodeAddedToStreamPlaylist(id));
    }

    /**
     * Does nothing when the delete-when-listened preference is off, and the callback then never
     * fires. Otherwise the lock check runs on the disk executor and its result goes to the
     * callback on the main thread. When deletion is allowed, the disk thread waits two seconds,
     * enqueues DeleteDownloadWorker, and then reports deletionStarted.
     */
    public static void autoDeletePlayedEpisode(@NonNull Context context,
                                               long epId,
                                               @Nullable CommonMethods.AutoDeletePlayedEpisodeCallback callback) {
        if (PrefUtils.getDeleteWhenListened(context)) {
            // delete the played episode's download
            AppExecutors.getInstance().getDiskIO().execute(() -> {
                boolean canDelete = canDeleteDownload(context, epId);
                AppExecutors.getInstance().getMainThread().execute(() -> {
                    if (callback != null) {
                        callback.willBeDeleted(canDelete, epId);
                    }
                });
                if (canDelete) {
                    // willBeDeleted has already been posted, so the callback hears the decision
                    // about two seconds before the worker is enqueued; the sleep holds a
                    // disk-executor thread for that whole time.
                    SystemClock.sleep(2000);
                    DeleteDownloadWorker.enqueue(context, epId);
                    AppExecutors.getInstance().getMainThread().execute(() -> {
                        if (callback != null) {
                            callback.deletionStarted();
                        }
                    });
                }
            });
        }
    }

    /**
     * Finds the channel's episodes published at or after `from` whose ep_queue is null, newest
     * first, and adds up their ep_size. It then asks for confirmation in a dialog. For example,
     * three episodes of 10, 20 and 30 MB give a count of 3 and an estimate of about 60 MB, and OK
     * starts one download per id.
     */
    public static void bulkDownload(final Activity activity, final long channelID,
                                    final long from) {
        final ContentResolver cr = activity.getContentResolver();
        final Context context = activity.getApplicationContext();
        (new AsyncTask<Void, Void, Void>() {
            // Both fields are filled in doInBackground and read in onPostExecute, which AsyncTask
            // runs afterwards on the main thread.
            private List<Long> episodes = new ArrayList<>();
            private long size = 0;

            protected void onPostExecute(Void result) {
                new MaterialDialog.Builder(activity)
                        .content((String.format(context.getString(R.string.Download_x_episodes), episodes.size())) +
                                "\n" + context.getString(R.string.Estimated_size) + ": " +
                                Formatter.formatFileSize(activity, size))
                        .negativeText(activity.getText(android.R.string.cancel))
                        .positiveText(activity.getText(android.R.string.ok))
                        .onPositive((dialog, which) -> {
                            // Each episode becomes a separate ServiceDownload intent through
                            // download().
                            for (Long episode : episodes) {
                                download(activity.getApplicationContext(), episode);
                            }
                        }).show();
            }

            protected Void doInBackground(Void... voids) {
                Cursor cursor = cr.query(DB.Episode.CONTENT_URI, null,
                        "ep_parent = ? AND ep_pubtime >= ? AND ep_queue IS NULL",
                        new String[]{String.valueOf(channelID), String.valueOf(from)},
                        "ep_pubtime DESC");
                while (cursor.moveToNext()) {
                    size += cursor.getLong(cursor.getColumnIndex("ep_size"));
                    episodes.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                cursor.close();
                return null;
            }
        }).execute();
    }

    /**
     * Non-premium users may always delete. Premium users may delete only when the episode is not
     * download-locked, so the only case that returns false is premium and locked. This queries the
     * provider, so the callers here run it on the disk executor.
     */
    private static boolean canDeleteDownload(@NonNull Context context, long epID) {
        boolean premium = MembershipUtils.isPremiumMember(context);
        return !premium || !QueryHelper.isDownloadLocked(context, epID);
    }

    /**
     * Empties the whole secondary playlist with a single update that nulls every non-null
     * ep_playlist.
     */
    public static void clearSecondaryPlaylist(Context context) {
        ContentValues cv = new ContentValues(1);
        cv.putNull("ep_playlist");
        context.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
                "ep_playlist IS NOT NULL", null);
    }

    /**
     * Asks ServiceDownload to remove the episode's download. ContextCompat.startForegroundService
     * uses startForegroundService on API 26 and above and startService below that.
     */
    private static void deleteDownload(@NonNull Context context, long id) {
        Intent i = new Intent(context, ServiceDownload.class);
        i.putExtra("delete", true);
        i.putExtra("id", id);
        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Issues one update per id; an empty array makes no calls.
     */
    public static void deleteFromPlaylist(Context context, long[] ids) {
        ContentValues cv = new ContentValues(1);
        cv.putNull("ep_playlist");
        for (int i = 0; i < ids.length; i++) {
            context.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
                    "_id = ?", new String[]{String.valueOf(ids[i])});
        }
    }

    /**
     * Runs the lock check on the disk executor and only then sends the delete intent. When the
     * download is locked for a premium user, nothing happens and the caller is not told.
     */
    public static void deletePodcast(@NonNull Context context, long episodeId) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            if (canDeleteDownload(context, episodeId)) {
                deleteDownload(context, episodeId);
            }
        });
    }


    /**
     * Deletes the channel row only after the user confirms. The toast is shown on the UI thread
     * first, and the provider delete then runs on a new Thread.
     */
    public static void deletePodcastWithDialog(final Activity activity, final long channelID) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(R.string.unsubscribe_)
                .cancelable(true)
                .negativeText(android.R.string.cancel)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    Toast.makeText(activity, R.string.unsubscribing, Toast.LENGTH_SHORT).show();
                    (new Thread(new Runnable() {
                        public void run() {
                            activity.getContentResolver().delete(DB.Channel.CONTENT_URI,
                                    "_id = ?", new String[]{String.valueOf(channelID)});
                        }
                    })).start();
                });
        builder.show();
    }

    /**
     * Sets ch_disabled to 1 or 0 and clears ch_stacktrace and ch_lastcheck in the same update.
     * Both enabling and disabling reset those two columns.
     */
    public static void disablePodcast(Context context, boolean disable, long channelID) {
        ContentValues cv = new ContentValues();
        cv.put("ch_disabled", disable ? 1 : 0);
        cv.putNull("ch_stacktrace");
        cv.putNull("ch_lastcheck");
        context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "_id = ?",
                new String[]{String.valueOf(channelID)});
    }

    /**
     * Starts ServiceDownload with the "download" flag and the episode id; the service does the
     * actual transfer.
     */
    public static void download(Context context, long id) {
        Intent downloadIntent = new Intent(context, ServiceDownload.class);
        downloadIntent.putExtra("id", id);
        downloadIntent.putExtra("download", true);
        ContextCompat.startForegroundService(context, downloadIntent);
    }

    /**
     * Returns an empty string when no channel has this id. `field` must be a column of the channel
     * table, because it is looked up with getColumnIndex.
     */
    public static String getChannelTextField(Context context, long id, String field) {
        String value = "";
        Cursor cursor = context.getContentResolver().query(DB.Channel.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf(id)}, null);
        if (cursor.moveToFirst()) {
            value += cursor.getString(cursor.getColumnIndex(field));
        }
        cursor.close();
        return value;
    }

    /**
     * ep_listened is stored scaled by 100, so integer division gives a whole percentage. For
     * example, 10000 gives 100, 5000 gives 50 and 4999 gives 49. A missing row gives 0.
     */
    public static int getListened(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI,
                new String[]{"ep_listened"}, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        int listened = 0;
        if (cursor.moveToFirst()) {
            listened = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        }
        cursor.close();
        return listened / 100;
    }

    /**
     * Writes the lock flag on the disk executor; canDeleteDownload reads it back for premium
     * members.
     */
    public static void lockUnlockDownloadAsync(Context context, long id, boolean lock) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            ContentValues cv = new ContentValues();
            cv.put("ep_is_download_locked", lock ? 1 : 0);
            context.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
                    "_id = ?", new String[]{String.valueOf(id)});
        });
    }

    /**
     * Writes 100 * 100 = 10000 to every episode of the channel, which getListened reports as 100.
     * The affected-row count is posted to the main looper because the toast cannot be shown from
     * this worker thread. For example, 12 updated rows show "12 " followed by the string resource.
     */
    public static void markWholeChannelListened(final Context context, final long channelID) {
        (new Thread(new Runnable() {
            public void run() {
                final String selection = "ep_parent = ?";
                ContentValues cv = new ContentValues();
                cv.put("ep_listened", 100 * 100);
                final int affected = context.getContentResolver().update(DB.Episode.CONTENT_URI,
                        cv, selection, new String[]{String.valueOf(channelID)});
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, affected + " "
                                + context.getString(R.string.episodes_marked_as_listened),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        })).start();
    }

    /**
     * With isLocalFile set, the episode is handed to an external audio app through ACTION_VIEW.
     * Otherwise playback is requested from PlaybackService by media id.
     */
    public static void play(Context context, long id, boolean isLocalFile) {

        if (isLocalFile) {
            File file = null;
            String url = null;
            boolean localFileIsMissing = false;
            Cursor epCursor = context.getContentResolver().query(DB.Episode.CONTENT_URI,
                    new String[]{"ep_url", "ep_hash"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null);
            // The downloaded file's name is derived from the episode's url and hash inside the
            // app's download directory. If no row matches, file stays null and localFileIsMissing
            // stays false.
            if (epCursor.moveToFirst()) {
                url = "" + epCursor.getString(epCursor.getColumnIndex("ep_url"));
                String hash = epCursor.getString(epCursor.getColumnIndex("ep_hash"));
                file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(url, hash));
                localFileIsMissing = !(file.exists());
            }
            epCursor.close();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A missing file falls back to the remote url. An existing file is shared through a
            // FileProvider whose authority is the package name plus ".share.files", and that
            // authority must match a provider declared in the manifest. The read-URI grant lets
            // the receiving app open the content URI.
            i.setDataAndType(localFileIsMissing ? Uri.parse(url) : FileProvider
                    .getUriForFile(context, context.getApplicationContext().getPackageName()
                            + ".share.files", file), "audio/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // The media id is the episode id as a string. Any failure, such as constructing the
            // controller from PlaybackService.token, is only printed.
            try {
                MediaControllerCompat mediaController = new MediaControllerCompat(context,
                        PlaybackService.token);
                mediaController.getTransportControls().playFromMediaId(String.valueOf(id), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The episode id and the isLocal flag travel as the "id" and "external" extras to VideoPlayer.
     */
    public static void playVideo(Activity activity, Long id, boolean isLocal) {
        Intent videoPlayerIntent = new Intent(activity, VideoPlayer.class);
        videoPlayerIntent.putExtra("id", id);
        videoPlayerIntent.putExtra("external", isLocal);
        activity.startActivity(videoPlayerIntent);
    }

    /**
     * Nulls both position and listened progress for each id, so getListened afterwards returns 0.
     */
    public static void resetListenedPosition(Context context, long ids[]) {
        ContentValues cv = new ContentValues(2);
        cv.putNull("ep_position");
        cv.putNull("ep_listened");
        for (int i = 0; i < ids.length; i++) {
            context.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
                    "_id = ?", new String[]{String.valueOf(ids[i])});
        }
    }

    /**
     * Opens ActivityChanBrowser on the channel table, limited by selection and selectionArgs to
     * this one channel, with an empty sort order.
     */
    public static void showAllEpisodesForChannel(Activity activity, long channelId) {
        Intent chanIntent = new Intent(activity, ActivityChanBrowser.class);
        String sortorder = "";
        chanIntent.putExtra("startID", channelId);
        chanIntent.setData(DB.Channel.CONTENT_URI);
        chanIntent.putExtra("sortorder", sortorder);
        chanIntent.putExtra("selection", "_id = ?");
        chanIntent.putExtra("selectionArgs", new String[]{String.valueOf(channelId)});

        activity.startActivity(chanIntent);
    }

    /**
     * First brings the main activity to the front with the player action; SINGLE_TOP together with
     * CLEAR_TOP reuses an existing instance and drops activities above it. It then sends the play
     * command. The command is sent even if the activity start has not completed, and its failures
     * are only printed.
     */
    public static void stream(Activity activity, long id) {
        Intent intent = new Intent(activity, Melrolin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Melrolin.ACTION_PLAYER);
        activity.startActivity(intent);
        try {
            MediaControllerCompat mediaController = new MediaControllerCompat(activity,
                    PlaybackService.token);
            mediaController.getTransportControls().playFromMediaId(String.valueOf(id), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueues a DownloadManager request with default settings, so the system chooses the
     * destination and notification behaviour.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class DownloadManagerCompat {
        static void download(Uri url, Context context) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(url);
            dm.enqueue(request);
        }
    }

    public static void systemDownload(Uri url, Context context) {
        DownloadManagerCompat.download(url, context);
    }

    /**
     * Any positive progress becomes null (unplayed), and null or 0 becomes 10000 (fully played).
     * For example, 3000 turns into null, and null turns into 10000, which getListened reports as
     * 100.
     */
    public static void togglePlayed(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(DB.Episode.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        cursor.moveToFirst();
        int listened = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put("ep_listened", (listened > 0 ? null : Integer.valueOf(10000)));
        context.getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Adds the episode to the secondary playlist with the current time or removes it with null.
     * Unlike addToSecondaryQueue, it posts no event.
     */
    public static void toggleSecondaryQueue(Context context, long id, boolean enqueue) {
        ContentValues cv = new ContentValues(1);
        if (enqueue) {
            cv.put("ep_playlist", System.currentTimeMillis());
        } else {
            cv.putNull("ep_playlist");
        }
        context.getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Both methods are invoked on the main thread. willBeDeleted always comes first, and
     * deletionStarted follows only when it reported true.
     */
    public interface AutoDeletePlayedEpisodeCallback {

        void willBeDeleted(boolean willBeDeleted, long epID);

        void deletionStarted();
    }

}
