/*
 * Refreshes subscribed feeds in the background through WorkManager: run() enqueues a one-time
 * request carrying a pending-only flag, doWork() hands it to the nested DoWork helper, and
 * onStopped() forwards cancellation to it. DoWork lists the enabled channels from the content
 * provider, parses each feed link on a small thread pool and takes the results in completion order
 * on the worker thread. For each finished feed it updates one ongoing progress notification. On a
 * full refresh it also posts a new-episode notification and queues automatic downloads. The
 * volatile stop flag is shared between stop() and the pool tasks, so feeds still queued are
 * skipped after cancellation.
 */
package com.melrolin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolin.database.DB;
import com.melrolin.download.worker.DownloadWorker;
import com.melrolin.parser.FeedManager;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.Misc;
import com.melrolin.utils.PermissionUtil;

import compat.PendingIntentFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RefreshWorker extends Worker {


    private static final String TAG = "RefreshWorker";
    private static final String REFRESH_ONLY_REQUIRED = "refreshOnlyRequired";
    private final DoWork dowork;
    private final boolean skipFirstRun;

    public RefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        dowork = new DoWork(context);


        // skip runs started within 30 minutes of the request's creation time
        long createdTimestamp = workerParams.getInputData().getLong("created_at", 0);
        long executionTimestamp = System.currentTimeMillis();
        // The run() helpers put no "created_at" into the input data, so the default 0 makes the
        // difference the whole epoch time and skipFirstRun is false; a value set 10 minutes
        // earlier would give 600000 < 1800000 and skip.
        skipFirstRun = executionTimestamp - createdTimestamp < 1800000L;


    }


    /**
     * A full refresh: passing false clears the sideloaded playlist marks and parses every enabled
     * channel.
     */
    public static void run(Context context) {
        run(context, false);
    }

    @NonNull
    @Override
    public Result doWork() {

        // A skipped run still reports success, so WorkManager records it as finished and does not
        // retry it.
        if (skipFirstRun) return Result.success();
        // Always goes through sideLoad(), which sets sideLoad true; that bypasses the 20-minute
        // throttle in work() and turns the !sideLoad arguments to false.
        return dowork.sideLoad(getInputData().getBoolean(REFRESH_ONLY_REQUIRED, false));
    }


    /**
     * Called when WorkManager has decided to stop this worker.@{DoWork.stop} should be used to
     * keep variables in sync
     */
    @Override
    public void onStopped() {
        super.onStopped();
        dowork.stop();
    }


    /**
     * Uses plain enqueue rather than unique work, so each call adds another request; only the
     * REFRESH_ONLY_REQUIRED flag is put in the input data.
     */
    public static void run(Context context, boolean refreshPendingOnly) {
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(RefreshWorker.class)
                .setInputData(
                        new Data.Builder()
                                .putBoolean(REFRESH_ONLY_REQUIRED, refreshPendingOnly).build())
                .build();
        WorkManager.getInstance(context).enqueue(worker);
    }

    /**
     * Holds the state of one refresh: sideLoad() records the mode and calls work(), which applies
     * the throttle and cleanup around performRunOnThreads(). The pool size clamps the processor
     * count to 2..4, so one core gives 2 threads, 3 cores give 3 and 8 cores give 4.
     */
    public static class DoWork {

        // controls size of the thread pool
        private final static int NUMBER_OF_THREADS =
                Math.max(Math.min(4, Runtime.getRuntime().availableProcessors()), 2);
        /**
         * A fixed id, so every progress update replaces the same notification and cancel() removes
         * it.
         */
        private final int NOTIFICATION_ID = 1812;
        private static final String CHANNEL_ID = "Melrolin refresh1";
        private final long TO_FAST = 1200000;//20 Min
        private NotificationManager mNotificationManager;
        private Notification mNotification;
        private NotificationCompat.Builder mNotificationBuilder;
        private Context context;
        /**
         * Volatile because stop() runs on the thread that calls onStopped, while pool threads read
         * the flag before each feed.
         */
        private volatile boolean mStopFlag = false;
        private boolean mIsRunning = false;
        private boolean sideLoad, mRefreshPendingOnly;

        public DoWork(Context context) {

            this.context = context;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel =
                        new NotificationChannel(CHANNEL_ID, "Melrolin refresh", NotificationManager.IMPORTANCE_LOW);
                mChannel.setShowBadge(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ((NotificationManager) Objects.requireNonNull(context.getSystemService(Context.NOTIFICATION_SERVICE))).createNotificationChannel(mChannel);
            }


            // The builder is kept in a field because performRunOnThreads changes its title, icon
            // and progress for each finished feed and rebuilds mNotification from it; setOngoing
            // keeps the notification up until NOTIFICATION_ID is cancelled.
            mNotificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            mNotification = mNotificationBuilder
                    .setSmallIcon(R.drawable.ic_refresh_white_24dp)
                    .setContentTitle(context.getString(R.string.Melrolin_refreshing))
                    .setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(PendingIntent.getActivity(context,
                            0, new Intent(context, Melrolin.class),
                            PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT))).build();

        }

        /**
         * Queues downloads for the newest new episodes of one channel, but only when both the
         * global auto-download preference and the channel's ch_autod flag are on.
         */
        private void performAutoDownloads(String feed, int newEps, Context context) throws Exception {
            if (!PrefUtils.getAutoDownload(context)) {
                return;
            }
            String[] cols = {"ch_autod", "_id"};
            Cursor cursor = context.getContentResolver().query(DB.Channel.CONTENT_URI, cols,
                    "ch_feedlink = ?", new String[]{feed}, null);
            boolean autodownload = false;
            long id = -1;
            // If several rows share the feed link, the last row's flag and id win; with no row,
            // autodownload stays false and the method returns.
            while (cursor.moveToNext()) {

                autodownload = cursor
                        .getShort(cursor.getColumnIndex("ch_autod")) == 1;
                id = cursor
                        .getLong(cursor.getColumnIndex("_id"));

            }
            cursor.close();
            if (!autodownload) {
                return;
            }

            // Example: 8 new episodes become 5, giving "_id DESC LIMIT 5", which selects the
            // channel's five highest episode ids; the limit rides in the sort order because this
            // query call has no limit argument.
            newEps = Math.min(5, newEps); // maximum of episodes to automatically download
            String CONTENT_SORT_ORDER = "_id DESC LIMIT " + newEps;

            cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI,
                    new String[]{"_id"}, "ep_parent = ?",
                    new String[]{id + ""}, CONTENT_SORT_ORDER);
            while (cursor.moveToNext()) {
                // The third argument is !sideLoad, which is false whenever the refresh came
                // through sideLoad().
                DownloadWorker.enqueue(context,
                        cursor.getLong(cursor.getColumnIndex("_id")), !sideLoad);
            }
            cursor.close();
        }

        /**
         * Posts one notification per channel with new episodes, gated by the global notification
         * preference, the channel's ch_notif flag and the runtime notification permission.
         */
        private void performNotifications(String feed, int newEps, Context context, Bitmap bm) throws Exception {

            if (!PrefUtils.getNotifications(context)) return;
            String title = "";
            String columns[] = {"ch_notif", "ch_title"};
            boolean notifications = false;


            // title for the notification
            Cursor channelCursor = context.getContentResolver().query(DB.Channel.CONTENT_URI,
                    columns, "ch_feedlink = ?",
                    new String[]{feed}, null);

            // As in performAutoDownloads, the last matching row supplies the flag and the title;
            // with no row nothing is posted.
            while (channelCursor.moveToNext()) {
                notifications = channelCursor
                        .getShort(channelCursor.getColumnIndex("ch_notif")) == 1;
                title = channelCursor
                        .getString(channelCursor.getColumnIndex("ch_title"));
            }
            channelCursor.close();

            if (notifications && PermissionUtil.hasNotificationsPermission(context)) {
                Intent newPodcastAct = new Intent(context, Melrolin.class);
                newPodcastAct.setAction(Melrolin.ACTION_EPISODES);

                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                        .setLargeIcon(bm)
                        .setContentIntent(PendingIntent.getActivity(context, 0,
                                newPodcastAct, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT)))
                        .setSound(PrefUtils.getSound(context),
                                AudioManager.STREAM_NOTIFICATION)
                        .setTicker(context.getString(R.string.New_podcasts))
                        .setAutoCancel(true).setContentTitle(title)
                        .setContentText(
                                newEps + " " + context.getString(R.string.new_podcasts_available))
                        .build();
                // Uses the uptime clock, cut to int, as the id, so notifications for successive
                // channels get different ids and stack instead of replacing each other.
                mNotificationManager.notify((int) SystemClock.uptimeMillis(), notification);
            }
        }


        /**
         * Failures of the network checks reach work() and become a failed result, while per-feed
         * errors are caught inside the collection loop so that one broken feed does not stop the
         * others.
         */
        private void performRunOnThreads() throws IOException {

            // Both checks run before any database change or notification, so an offline or
            // disallowed run leaves the stored state untouched.
            Misc.hasNetworkOrThrow(context);
            Misc.isNetworkingAllowedOrThrow(context, !sideLoad);


            if (PermissionUtil.hasNotificationsPermission(context))
                this.mNotificationManager.notify(NOTIFICATION_ID, this.mNotification);


            // removing sideloads as soon as we do a full update
            if (!mRefreshPendingOnly) {
                ContentValues cv = new ContentValues(1);
                cv.putNull("ep_splaylist");
                context.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
                        "ep_splaylist = ?", new String[]{"1"});

                // Writes -2 to ch_lastcheck on every enabled channel; ifnull treats a NULL
                // ch_disabled as enabled.
                cv = new ContentValues(1);
                cv.put("ch_lastcheck", -2);
                context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "not ifnull(ch_disabled , 0)", null);
            }
            // Orders channels titled with the need_refresh string first, then those with an etag
            // before those without, then newest ch_leptime first; quotes are doubled because the
            // string is formatted into SQL, not bound.
            String orderBy = String.format("CASE WHEN %s = '%s' THEN 0 ELSE 1 END, CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s DESC", "ch_title", context.getString(R.string.need_refresh).replace("'", "''"), "ch_etag", "ch_leptime");
            Cursor allFeeds = null;
            // Pending-only mode binds the need_refresh string as an argument and applies no sort
            // order.
            if (mRefreshPendingOnly) {
                allFeeds = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, "not ifnull(ch_disabled , 0) AND ch_title=? ", new String[]{context.getString(R.string.need_refresh)}, null);
            } else {
                allFeeds = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, "not ifnull(ch_disabled , 0)", null, orderBy);
            }
            List<String> feedLinks = new ArrayList<>();
            while (allFeeds.moveToNext()) {
                feedLinks.add(allFeeds.getString(allFeeds.getColumnIndex("ch_feedlink")));
            }
            allFeeds.close();

            // Core size equals max size and the queue is unbounded, so every feed is queued and at
            // most NUMBER_OF_THREADS parse at once. The pool is shut down once every result is taken.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(
                    NUMBER_OF_THREADS, NUMBER_OF_THREADS, 1L,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            CompletionService<Pair<Integer, String>> completionService =
                    new ExecutorCompletionService<>(pool);


            for (String feedLink : feedLinks) {
                completionService.submit(() -> {
                    // After stop(), queued tasks return null at once; a parse already running is
                    // not interrupted.
                    if (mStopFlag) return null;
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    Cursor channelCursor = context.getContentResolver().query(DB.Channel.CONTENT_URI, null,
                            "ch_feedlink = ?",
                            new String[]{feedLink}, null);
                    // A channel deleted after the listing has no row any more and yields null,
                    // which the collector skips.
                    if (!channelCursor.moveToFirst()) {
                        channelCursor.close();
                        return null;
                    }
                    channelCursor.close();
                    return new Pair<>(FeedManager.parse(context, feedLink), feedLink);
                });
            }
            int newEps = 0;
            // Takes exactly one result per submitted task, so every future is drained even when it
            // holds null.
            for (int left = 0; left < feedLinks.size(); left++) {
                try {
                    // take() blocks until the next task finishes; an exception from
                    // FeedManager.parse surfaces here from get(), wrapped in ExecutionException,
                    // and is only logged.
                    Pair<Integer, String> eps = completionService.take().get();
                    if (eps != null) {
                        int feedNewEps = eps.first;
                        newEps += feedNewEps;
                        Cursor cursor = context.getContentResolver().query(DB.Channel.CONTENT_URI, null,
                                "ch_feedlink = ?",
                                new String[]{eps.second}, null);
                        String channelImage = null;
                        String channelTitle = null;
                        if (cursor.moveToFirst()) {
                            channelImage = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
                            channelTitle = cursor.getString(cursor.getColumnIndex("ch_title"));
                        }

                        cursor.close();
                        boolean hasNewEpisodes = feedNewEps > 0;

                        // update the progress notification with the running total of new episodes
                        mNotificationBuilder.setContentTitle(context.getText(R.string.Melrolin_refreshing) + ((newEps <= 0) ? "" : " " + newEps + " " + context.getString(R.string.new_)));
                        Bitmap bigPicture = null;
                        if (!TextUtils.isEmpty(channelImage)) {
                            // The cache file name is the image URL's hashCode plus ".png", so a
                            // hash of -42 gives "-42.png"; ServiceMaintenance keeps exactly these
                            // names.
                            File cacheLocation = new File(context.getExternalCacheDir(), String.valueOf(channelImage.hashCode()) + ".png");
                            bigPicture = Misc.decodeInSampleSize(cacheLocation.getAbsolutePath(), 120);
                            // The builder keeps this icon until a later feed with an image
                            // replaces it, so a feed without an image shows the previous one.
                            mNotificationBuilder.setLargeIcon(bigPicture);

                        }
                        // left counts the results taken before this one: with 10 feeds, the third
                        // result shows 2 of 10.
                        mNotification = mNotificationBuilder
                                .setProgress(feedLinks.size(), left, false)
                                .setContentText(channelTitle).build();
                        //Notifiy if it is allowd and user hase allowed it.
                        if (!mStopFlag) // don't update if already stopped
                            if (PermissionUtil.hasNotificationsPermission(context))
                                this.mNotificationManager.notify(NOTIFICATION_ID, this.mNotification);

                        //Notifiy new Episodes and Download the new episodes automaticly is allowed
                        if (hasNewEpisodes && !mRefreshPendingOnly) {
                            performNotifications(eps.second, feedNewEps, context,
                                    bigPicture
                            );
                            performAutoDownloads(eps.second, feedNewEps, context);
                        }





                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pool.shutdown();
        }


        /**
         * Marks the run as sideloaded, which skips the 20-minute throttle in work(), records the
         * mode and then refreshes synchronously on the calling thread.
         */
        @WorkerThread
        public ListenableWorker.Result sideLoad(boolean refreshPendingOnly) {
            this.sideLoad = true;
            this.mRefreshPendingOnly = refreshPendingOnly;
            return work();
        }

        /**
         * Does not interrupt running parses; the progress update in the collection loop checks
         * mStopFlag, so it is not reposted after this cancel.
         */
        public void stop() {
            mStopFlag = true;
            mIsRunning = false;
            mNotificationManager.cancel(NOTIFICATION_ID);
        }





        /**
         * The progress notification is cancelled on both the success and the failure path, and
         * "lastrefresh" is written only on success, with the start time now.
         */
        public ListenableWorker.Result work() {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastUp = prefs.getLong("lastrefresh", 0);
            long now = System.currentTimeMillis();
            // Example: a refresh 10 minutes ago gives 600000 < 1200000, which counts as too fast;
            // lastUp <= now makes a stored time in the future not count.
            boolean isToFast = now - lastUp < TO_FAST && lastUp <= now;
            if (!sideLoad && isToFast) {
                return ListenableWorker.Result.success();// only once within TO_FAST
            }


            try {
                mIsRunning = true;
                performRunOnThreads();
                mIsRunning = false;
                mNotificationManager.cancel(NOTIFICATION_ID);
                prefs.edit().putLong("lastrefresh", now).apply();

                return ListenableWorker.Result.success();
            } catch (Exception e) {
                e.printStackTrace();
                mIsRunning = false;
                mNotificationManager.cancel(NOTIFICATION_ID);
                return ListenableWorker.Result.failure();
            }
        }


    }
}
