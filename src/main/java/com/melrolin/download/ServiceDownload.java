/*
 * A started, unbound Android service that runs download, stop, stop-all and delete commands for
 * podcast episodes. onStartCommand handles foreground state and locks on the calling thread, then
 * posts each command to a background HandlerThread so commands run one at a time in arrival order.
 * Downloads go to a two-thread pool whose map of queued and running downloads feeds the progress
 * notification and decides when the service stops. mLastStartId and the pending-deletion list
 * share that stop decision between the pool threads and the command thread, so stopSelf only ends
 * the service when no later command or deletion is waiting.
 */
package com.melrolin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.melrolin.App;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.playback.Playback;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;

import compat.PendingIntentFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

public class ServiceDownload extends Service {
    private static final String TAG = "ServiceDownload";
    /**
     * Episode ids whose deletion was requested but has not finished; each id is kept at most once,
     * and every access is guarded by deletionLock.
     */
    private final List<Long> pendingDeletions = new ArrayList();
    private static final Object deletionLock = new Object();
    public static final String ACTION_STOP_ALL = "sa";
    /**
     * Set true when a download command arrives and false when the pool has nothing queued or
     * running, or on destroy. The progress poster and deleteDownload read it to decide whether to
     * keep going.
     */
    public static volatile boolean ongoingDownloads;
    /**
     * Two notification ids: one for downloads and one for the cleanup shown while deletions run
     * without downloads.
     */
    private final int NOTIFICATION = 20790;
    private final int NOTIFICATION_CLEANUP = 20791;
    /**
     * Core and maximum pool size are both two, so at most two downloads run at once and the rest
     * wait in the unbounded queue.
     */
    private final static int NUMBER_OF_THREADS = 2;
    private final static String CHANNEL_ID = "melrolin-downloads1";
    private DownloadThreadPoolExecutor mDownloadExecutor;
    private Notification mNotification;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Sums content length and downloaded bytes over every download in the map, queued ones
     * included. It reposts itself every two seconds only while ongoingDownloads is true, and once
     * it sees false it does not post itself again.
     */
    private Runnable mNotificationProgressPoster = new Runnable() {
        public void run() {
            if (ServiceDownload.ongoingDownloads) {
                long totals = 0;
                long loadeds = 0;
                for (Download download : mDownloadExecutor.getAllDownloads().values()) {
                    totals += download.getContentLength();
                    loadeds += download.getDownloadedBytes();
                }
                // Bytes up to 2 GB fit the int progress; larger totals are shown in kilobytes.
                int scale = totals > Integer.MAX_VALUE ? 1024 : 1;
                // With 3 GiB total (3,221,225,472 bytes), scale is 1024, so the bar maximum
                // becomes 3,145,728 and the downloaded bytes are divided the same way.
                Notification notification = mNotificationBuilder
                        .setContentTitle(String.format(getResources().getString(R.string.Downloading_x_podcasts), mDownloadExecutor.sizeOfActiveOrPending()))
                        .setProgress((int) (totals / scale), (int) (loadeds / scale), false)
                        .build();
                mNotificationManager.notify(NOTIFICATION, notification);
                mHandler.postDelayed(this, 2000);
            }
        }
    };
    private NotificationManager mNotificationManager;
    /**
     * Shows the latest mNotification built by downloadEpisode; it is posted through
     * mNotificationThrottler.
     */
    private Runnable postNotification = new Runnable() {
        public void run() {
            mNotificationManager.notify(NOTIFICATION, mNotification);
        }
    };
    private Handler mHandler;
    /**
     * Main-thread handler used only to debounce postNotification; its callbacks are cleared in
     * onDestroy.
     */
    private Handler mNotificationThrottler;
    /**
     * Handler and looper of the "downloadservice" thread on which every command runs; the looper
     * is quit in onDestroy.
     */
    private volatile Handler mSecondHandler;
    private volatile Looper mSecondLooper;
    /**
     * The start id of the latest command handled on the looper. Stopping with it ends the service
     * only when no command came after, so a command still waiting in the looper is not dropped.
     */
    private volatile int mLastStartId;
    /**
     * Both locks are taken on a download command and released only in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Keeps a map from episode id to Download holding every download handed to the pool until
     * afterExecute removes it, so the map covers both queued and running work.
     */
    private class DownloadThreadPoolExecutor extends ThreadPoolExecutor {
        private Map<Long, Download> mActiveDownloads = new ConcurrentHashMap();

        public DownloadThreadPoolExecutor() {
            // Because core and maximum are equal, the one-second keep-alive never retires the two
            // threads.
            super(ServiceDownload.NUMBER_OF_THREADS, ServiceDownload.NUMBER_OF_THREADS, 1, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("dl-thread" + t.getId());
                    // Lowest priority, so downloads yield to other work.
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            }, new DiscardPolicy());
        }

        /**
         * Only Download tasks are accepted; any other Runnable fails the cast. The entry is added
         * before the pool sees the task, so isActiveOrPending and the count include it at once. A
         * second download with the same id replaces the earlier map entry.
         */
        public void execute(Runnable r) {
            Download dl = (Download) r;
            this.mActiveDownloads.put(dl.id, dl);
            super.execute(r);
        }

        /**
         * Runs on the worker thread after a download's run returns or throws. The entry is removed
         * first, so the count reflects only the downloads still left.
         */
        protected void afterExecute(Runnable r, Throwable t) {
            Download dl = (Download) r;
            this.mActiveDownloads.remove(dl.id);
            // Read before the count: a download queued after this read has a newer start id.
            int startId = mLastStartId;
            if (sizeOfActiveOrPending() == 0) {
                ServiceDownload.ongoingDownloads = false;
                stopForeground(true);
                stopSelf(startId);
            }
            // Only a successful finish is counted and announced; cancelled or failed downloads are
            // not.
            if (dl.getState() == Download.state.FINISHED_OK) {
                PrefUtils.setDownloadsCountSinceAppInstall(getApplicationContext(), PrefUtils.getDownloadsCountSinceAppInstall(getApplicationContext()) + 1);
                EventBus.getDefault().post(new Events.DownloadCompleted(dl.id));
            }
            super.afterExecute(r, t);
        }

        /**
         * Duplicates are detected by URL, not by episode id, using a linear scan over the map.
         */
        public boolean isActiveOrPending(String downloadURL) {
            for (Download dl : this.mActiveDownloads.values()) {
                if (dl.downloadURL.equals(downloadURL)) {
                    return true;
                }
            }
            return false;
        }

        public int sizeOfActiveOrPending() {
            return this.mActiveDownloads.size();
        }

        /**
         * Returns the live concurrent map, not a copy; iterating it while threads add or remove
         * entries is allowed and sees a weakly consistent view.
         */
        public Map<Long, Download> getAllDownloads() {
            return this.mActiveDownloads;
        }

        public Download getDownload(long id) {
            return this.mActiveDownloads.get(id);
        }
    }


    public ServiceDownload() {
        super();
    }

    private boolean hasPendingDeletions() {
        synchronized (deletionLock) {
            return !pendingDeletions.isEmpty();
        }
    }

    /**
     * The contains check keeps one entry per id even when a delete is requested twice.
     */
    private void addPendingDeletion(long id) {
        synchronized (deletionLock) {
            if (!pendingDeletions.contains(id)) {
                pendingDeletions.add(id);
            }
        }
    }

    /**
     * The long is boxed, so this removes the matching value, not an element by index.
     */
    private void removePendingDeletions(long id) {
        synchronized (deletionLock) {
            pendingDeletions.remove(id);
        }
    }

    /**
     * Returns null, so the service cannot be bound and runs only through start commands.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up handlers, notification channel and builder, the command thread and the pool, then
     * schedules the first progress update. onCreate runs on the main thread, so both plain
     * Handlers post to the main looper.
     */
    public void onCreate() {
        super.onCreate();
        this.mHandler = new Handler();
        this.mNotificationThrottler = new Handler();
        this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A partial wake lock: the CPU stays on while the screen may turn off.
        this.mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // A full-mode Wi-Fi lock keeps the radio on during downloads.
        this.mWifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
        // Channels exist only from Android O; the channel must be created before a notification
        // using CHANNEL_ID is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel(CHANNEL_ID, "Melrolin download", NotificationManager.IMPORTANCE_LOW);
            notifChannel.setShowBadge(false);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            Objects.requireNonNull((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notifChannel);
        }
        // The pause action sends ACTION_STOP_ALL back to this service, and tapping the
        // notification opens the downloads screen.
        this.mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.pause_downloads), PendingIntent.getService(this, 0, new Intent(ACTION_STOP_ALL, null, this, ServiceDownload.class), PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT)))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTicker(getString(R.string.Downloading))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Melrolin.ACTION_DOWNLOADS, null, this, Melrolin.class), PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT)));
        this.mNotification = mNotificationBuilder.build();
        // Background priority for the thread that runs commands.
        HandlerThread thread = new HandlerThread("downloadservice", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.mSecondLooper = thread.getLooper();
        this.mSecondHandler = new Handler(this.mSecondLooper);
        this.mDownloadExecutor = new DownloadThreadPoolExecutor();
        this.mHandler.postDelayed(mNotificationProgressPoster, 1000);
    }

    /**
     * shutdownNow interrupts running downloads and drops queued ones, and quitting the looper
     * drops commands not yet run. cancelAll removes the download notification as well as the
     * cleanup one.
     */
    public void onDestroy() {
        super.onDestroy();
        ongoingDownloads = false;
        this.mNotificationThrottler.removeCallbacksAndMessages(null);
        this.mNotificationManager.cancel(NOTIFICATION_CLEANUP);
        this.mNotificationManager.cancelAll();
        releaseWakeLock();
        if (this.mDownloadExecutor != null) {
            this.mDownloadExecutor.shutdownNow();
        }
        this.mSecondLooper.quit();
    }

    private Notification getCleanupNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.ic_refresh_white_24dp).setContentTitle(getString(R.string.Melrolin_refreshing)).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Melrolin.ACTION_DOWNLOADS, null, this, Melrolin.class), PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT))).build();
    }

    /**
     * Requires an episode id of zero or more, or the stop-all action; anything else throws
     * IllegalArgumentException. Flags are checked in the order stop, stop-all, delete, download,
     * so an intent with several flags runs only the first match.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        final long id = intent.getLongExtra("id", -1);
        final String action = intent.getAction();
        final boolean automatic = intent.getBooleanExtra("automatic", false);
        final boolean stop = intent.getBooleanExtra("stop", false);
        final boolean delete = intent.getBooleanExtra("delete", false);
        final boolean download = intent.getBooleanExtra("download", false);
        // The pause action from the notification carries no id, so the stop-all action is accepted
        // on its own.
        if (id >= 0 || ACTION_STOP_ALL.equals(action)) {
            // Done here, before posting, so the foreground notification and locks are in place
            // before the download waits its turn on the command thread.
            if (download) {
                acquireWakeLock();
                startForeground(NOTIFICATION, this.mNotification);
                ongoingDownloads = true;
            } else if (delete && !ongoingDownloads) {
                startForeground(NOTIFICATION_CLEANUP, getCleanupNotification());
            }
            // Recorded now rather than on the command thread, so hasPendingDeletions also counts
            // deletions still waiting in the looper.
            if (delete) {
                addPendingDeletion(id);
            }
            this.mSecondHandler.post(() -> {
                // A download counts once it is queued, the other commands (which may end the
                // service themselves) from their start.
                if (!download)
                    mLastStartId = startId;
                if (stop) {
                    stopDownload(id);
                } else if (ACTION_STOP_ALL.equals(action)) {
                    stopAllDownloads();
                } else if (delete) {
                    deleteDownload(id, getApplicationContext());
                } else if (download) {
                    downloadEpisode(id, automatic);
                    mLastStartId = startId;
                }
            });
            // START_NOT_STICKY: if the process is killed, the service is not restarted with a
            // null intent.
            return START_NOT_STICKY;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Stops playback if the episode is playing, cancels any active download, clears the queue,
     * playlist and lock columns, deletes the file named from URL and hash, and forgets it as last
     * played. Once no deletion is left it drops the cleanup notification and, if nothing is
     * downloading, ends the service.
     */
    private void deleteDownload(long id, Context applicationContext) {
        if (Playback.currentId() == id) {
            // Failures reaching the player are printed and ignored, so the deletion still goes on.
            try {
                new MediaControllerCompat(applicationContext, PlaybackService.token).getTransportControls().stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Download download = this.mDownloadExecutor.getDownload(id);
        if (download != null) {
            download.cancel();
        }
        String epurl = null;
        String hash = null;
        Cursor c = getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        // If several rows matched, the last one read supplies the URL and hash.
        while (c.moveToNext()) {
            epurl = c.getString(c.getColumnIndex("ep_url"));
            hash = c.getString(c.getColumnIndex("ep_hash"));
        }
        c.close();
        ContentValues cv = new ContentValues();
        cv.putNull("ep_queue");
        cv.putNull("ep_playlist");
        cv.putNull("ep_is_download_locked");
        getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
        new File(App.getInstance().getDownloadDir(), Misc.makeFileName(epurl, hash)).delete();
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong("lastplayed", -1) == id) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().remove("lastplayed").apply();
        }
        removePendingDeletions(id);
        // Because commands run in order on one thread, mLastStartId here is this command's start
        // id, so stopSelf ends the service only if no command arrived after it.
        if (!hasPendingDeletions()) {
            if (!ongoingDownloads) {
                // Leaves the foreground without removing notifications; the cleanup one is
                // cancelled explicitly next.
                stopForeground(false);
                this.mNotificationManager.cancel(NOTIFICATION_CLEANUP);
                stopSelf(mLastStartId);
            } else {
                this.mNotificationManager.cancel(NOTIFICATION_CLEANUP);
            }
        }
    }

    /**
     * Reads the URL and queue value from the first matching row, skips the request if that URL is
     * already queued or running, and otherwise places the episode in the queue if needed, marks it
     * waiting and hands a Download to the pool.
     */
    private void downloadEpisode(long id, boolean auto) {
        Cursor c = getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        String downloadURL = null;
        String queue = null;
        if (c.moveToFirst()) {
            downloadURL = c.getString(c.getColumnIndex("ep_url"));
            queue = c.getString(c.getColumnIndex("ep_queue"));
        }
        c.close();
        if (!this.mDownloadExecutor.isActiveOrPending(downloadURL)) {
            ContentValues cv = new ContentValues();
            if (TextUtils.isEmpty(queue)) {
                // Put the episode before the current queue head if downloads go on top, otherwise append it
                boolean top = PrefUtils.getDownloadsTop(getApplicationContext());
                long lastQueue = DatabaseUtils.longForQuery(PodProvider.DBHelper.getInstance(getApplicationContext()).getReadableDatabase(),
                        String.format("SELECT MIN(%s) FROM %s WHERE %s IS NOT NULL", "ep_queue", "episode", "ep_queue"), null);
                // With downloads on top and a queue minimum of 1,700,000,000,000, the new value is
                // 1,699,999,868,928 (0x20000 = 131,072 less), placing it before the head.
                // Otherwise, or when the minimum is not positive, the current time in milliseconds
                // is used.
                cv.put("ep_queue", (top && lastQueue > 0) ? lastQueue - 0x20000 : System.currentTimeMillis());
                cv.putNull("ep_playlist");
                cv.put("ep_history", System.currentTimeMillis());
            }
            // The waiting text is stored in ep_error before the task is queued.
            cv.put("ep_error", getString(R.string.dl_waiting));
            getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});

            this.mDownloadExecutor.execute(new Download(id, downloadURL, auto, getApplicationContext()));

            mNotification = mNotificationBuilder
                    .setContentTitle(String.format(getString(R.string.Downloading_x_podcasts), mDownloadExecutor.sizeOfActiveOrPending()))
                    .build();
            // Each new download cancels the pending post and schedules another one second later,
            // so five commands 200 ms apart produce a single update one second after the last.
            mNotificationThrottler.removeCallbacks(postNotification);
            mNotificationThrottler.postDelayed(postNotification, 1000L);
        }
    }

    /**
     * Calls cancel on every download in the map, queued or running; entries leave the map only
     * through afterExecute.
     */
    private void stopAllDownloads() {
        for (Download dl : this.mDownloadExecutor.getAllDownloads().values()) {
            dl.cancel();
        }
    }

    /**
     * Does nothing when the id is neither queued nor running.
     */
    private void stopDownload(long id) {
        Download dl = this.mDownloadExecutor.getDownload(id);
        if (dl != null) {
            dl.cancel();
        }
    }

    /**
     * The isHeld checks keep each lock acquired at most once, since a default wake lock is
     * reference counted and each acquire would need its own release.
     */
    private synchronized void acquireWakeLock() {
        if (this.mWakeLock != null && !this.mWakeLock.isHeld()) {
            this.mWakeLock.acquire();
        }
        if (this.mWifiLock != null && !this.mWifiLock.isHeld()) {
            this.mWifiLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
        if (this.mWifiLock != null && this.mWifiLock.isHeld()) {
            this.mWifiLock.release();
        }
    }
}
