/*
 * Runs a foreground service that refreshes every enabled podcast channel off the main thread and
 * shows progress in one ongoing notification. onStartCommand decides whether to start, skipping
 * automatic starts within twenty minutes of the last started refresh, and posts refreshTask to a
 * HandlerThread created in onCreate. refreshAll queues one FeedRefreshTask per channel on a small
 * pool and handles each result as it completes. Feeds with new episodes may get their own
 * notification and ServiceDownload starts. A "kill" intent sets the shared volatile cancelled
 * flag, and onDestroy releases the locks and quits the worker looper.
 */
package com.melrolin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.melrolin.database.ChannelContract;
import com.melrolin.database.EpisodeContract;
import com.melrolin.download.ServiceDownload;
import com.melrolin.network.TrafficCounter;
import com.melrolin.utils.PowerHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceRefresh extends Service {
	/**
	 * Shared by the foreground notification and every progress update, so they all replace one
	 * notification.
	 */
	private final int notificationId = 1812;
	/**
	 * 1000 * 60 * 20 = 1,200,000 ms; an automatic start this soon after the last recorded refresh
	 * is skipped.
	 */
	private final long refreshInterval = 1000 * 60 * 20;
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Written on the main thread by a "kill" intent and read on the worker thread, hence volatile.
	 */
	volatile boolean cancelled = false;
	boolean running = false;
	/**
	 * Clamps the thread count to 2..4: one core gives 2 threads, three give 3, eight give 4.
	 */
	private static final int poolSize = Math.max(Math.min(4,Runtime.getRuntime().availableProcessors()), 2);
	private Handler workerHandler;
	private Looper workerLooper;
	Handler mainHandler;
	boolean automatic;
	
	/**
	 * Must run off the main thread: it blocks on each feed task in turn and returns only after
	 * every queued task has been taken.
	 */
	final void refreshAll() throws IOException {
		
		final Context appContext=getApplicationContext();
		PowerHelper.checkNetwork(appContext);
		PowerHelper.checkAutomaticRefresh(appContext, automatic);
		// Reached only after both PowerHelper checks return; if either throws, the method exits
		// before the service enters the foreground.
		startForeground(notificationId, notification);
		// Clears the ep_splaylist flag on every episode that has it set.
		ContentValues currentMarker=new ContentValues(1);
		currentMarker.putNull("ep_splaylist");
		appContext.getContentResolver().update(EpisodeContract.CONTENT_URI, currentMarker, "ep_splaylist = ?", new String[] {"1"});
		
		ContentValues proc=new ContentValues(1);
		proc.put("ch_lastcheck", Integer.valueOf(-2));
		// Each enabled channel gets ch_lastcheck = -2 before any task is queued; ifnull treats a
		// null ch_disabled as enabled.
		appContext.getContentResolver().update(ChannelContract.CONTENT_URI, proc, "not ifnull(ch_disabled , 0)", null);
		// Queues channels titled with the need_refresh string first, then those with an etag
		// before those without, then by ch_leptime descending.
		String sort=String.format("CASE WHEN %s = '%s' THEN 0 ELSE 1 END, CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s DESC",
				"ch_title", getString(R.string.need_refresh), "ch_etag", "ch_leptime");
		Cursor refreshjobs = appContext.getContentResolver().query(ChannelContract.CONTENT_URI, null, "not ifnull(ch_disabled , 0)", null, sort);
		List<String> feeds = new ArrayList<String>();
		while (refreshjobs.moveToNext()) {
			final String feed = refreshjobs.getString(refreshjobs
					.getColumnIndex("ch_feedlink"));
			feeds.add(feed);
		}
		refreshjobs.close();
		// Reset so the byte total shown in the progress notification covers only this run.
		TrafficCounter.bytes.set(0) ;
		int count=0;
		
		// This is a fixed pool with an unbounded queue, so all feeds are queued at once and none
		// are rejected. It is shut down once every result is taken.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 1L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		CompletionService<Pair<Integer,String>> manager = new ExecutorCompletionService<Pair<Integer,String>>(pool);
		for (final String feed : feeds) {
			manager.submit(new FeedRefreshTask(this, appContext, feed));
		}
		// take() blocks until the next completed task is available, so results are handled as they arrive.
		for (int i = 0; i < feeds.size(); i++) {
			try {
				Pair<Integer,String> result = manager.take().get();
				// A null result is skipped: nothing is counted and the notification is not updated
				// for that feed.
				if (result == null)
					continue;
				int newEps=result.first;
				String feedLink=result.second;
				// Running total; after feeds returning 2 and 3 new episodes the notification shows
				// the refreshing text followed by " 5 " and the new_ text.
				count += newEps;
				Cursor c = appContext.getContentResolver().query(ChannelContract.CONTENT_URI, null, "ch_feedlink = ?", new String[] {feedLink}, null);
				String imageurl = null;
				String title = null;
				if (c.moveToFirst()) {
					imageurl=c.getString(c.getColumnIndex("ch_imageurl"));
					title=c.getString(c.getColumnIndex("ch_title"));
				}
				c.close();
				boolean updateCount=(newEps > 0);
				Bitmap radial = null;
				notificationBuilder.a(
						((CharSequence) getText(R.string.Melrolin_refreshing)) + (count > 0 ? (" "+count + " " + getString(R.string.new_)) : ("")));
				if (!TextUtils.isEmpty(imageurl)) {
					// The cached file is named by the image URL's hashCode plus ".png"; the same
					// bitmap is reused for the new-episode notification.
					radial=PowerHelper.loadScaledBitmap(new File(getApplicationContext().getExternalCacheDir(), String.valueOf(imageurl.hashCode()) + ".png").getAbsolutePath(),120);
					notificationBuilder.setLargeIcon(radial);
				}
				notification=notificationBuilder
						.setProgress(feeds.size(), i, false)
						.c(Formatter.formatFileSize(appContext, TrafficCounter.bytes.get())).b(title)
						.a();
				// Once cancelled, progress updates stop, so the "Cancelling" text set by
				// onStartCommand stays visible.
				if (!cancelled) {
					notificationManager.notify(notificationId, notification);
				}
				if (updateCount){
					notifyNewEpisodes(feedLink, newEps, appContext, radial);
					autoDownload(feedLink, newEps, appContext);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		pool.shutdown();
	}
	/**
	 * Starts ServiceDownload for up to five of the channel's episodes with the highest _id;
	 * ressize is always positive here.
	 */
	private void autoDownload(final String feedLink, int ressize, final Context appContext){
		if (Preferences.isAutoDownloadEnabled(appContext)) {
			Cursor c = appContext.getContentResolver().query(ChannelContract.CONTENT_URI, new String[]{"ch_autod", "_id"}, "ch_feedlink"
				+ " = ?", new String[] { feedLink }, null);
		long parentId=-1;
		boolean autod=false;
		// If several rows share the link the last one wins; with none, autod stays false and
		// nothing is downloaded.
		while (c.moveToNext()) {
			autod = (c.getShort(c.getColumnIndex("ch_autod")) == 1);
			parentId=c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		if (autod) {
			// 7 new episodes start 5 downloads; 2 new start 2.
			int top = Math.min(5, ressize);
			// The limit rides in the sort clause, so the query returns only the top rows by
			// descending _id.
			String criteria = "_id DESC LIMIT " + top;
			Cursor resc = appContext.getContentResolver().query(EpisodeContract.CONTENT_URI, new String[]{"_id"}, "ep_parent"
					+ " = ?", new String[]{parentId + ""}, criteria);
			while (resc.moveToNext()) {
				Intent intent = new Intent(appContext, ServiceDownload.class);
				intent.putExtra("download", true);
				intent.putExtra("automatic", true);
				intent.putExtra("id", resc.getLong(resc.getColumnIndex("_id")));
				appContext.startService(intent);
			}
			resc.close();
		}
		}
	}
	/**
	 * Posts only when the global preference and the channel's ch_notif column are both on.
	 */
	private void notifyNewEpisodes(final String feedLink, int ressize, final Context appContext, Bitmap radial){
		final boolean shouldnotify = Preferences.isNewEpisodeNotificationEnabled(appContext);
		if (shouldnotify) {
			Cursor c = appContext.getContentResolver().query(ChannelContract.CONTENT_URI, new String[]{"ch_notif", "ch_title"}, "ch_feedlink"
			+ " = ?", new String[] { feedLink }, null);
			boolean notif = false;
			String title = "";
			while (c.moveToNext()) {
				notif = (c.getShort(c.getColumnIndex("ch_notif")) == 1);
				title = c.getString(c.getColumnIndex("ch_title"));
			}
			c.close();
			if (notif) {
				Intent in = new Intent(this, Melrolin.class);
				in.setAction("d");
				final Notification notification = new NotificationCompat.Builder(getApplicationContext())
				.a(android.R.drawable.stat_notify_sync_noanim).setLargeIcon(radial)
						.a(PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT))
				.a(Preferences.getNotificationSound(appContext), 5).d(getString(R.string.New_podcasts))
				.c(true).a(title)
				.b(ressize + " " + getString(R.string.new_podcasts_available))
				.a();
				// A separate uptime-based id, not notificationId, so the progress notification is
				// not replaced.
				notificationManager.notify((int) SystemClock.uptimeMillis(), notification);
			}
		}
		
	}
	/**
	 * The isHeld checks make repeated calls harmless, since wake locks are reference counted by
	 * default and each extra acquire would need its own release.
	 */
	final synchronized void acquireLocks(){
		if (wifiLock != null && !wifiLock.isHeld())
			wifiLock.acquire();
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
	}
	/**
	 * Releases only what is held, so onDestroy can call it even if acquireLocks never ran.
	 */
	final synchronized void releaseLocks(){
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	private final IBinder binder = new LocalBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// Created on the main thread, so it posts to the main looper.
		mainHandler = new Handler();
		HandlerThread backgroundThread = new HandlerThread("PodcastRefresh",Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();
		workerLooper = backgroundThread.getLooper();
		workerHandler = new Handler(workerLooper);
		// The partial wake lock keeps the CPU running with the screen off and the Wi-Fi lock keeps
		// Wi-Fi up; both are taken only through acquireLocks.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
						.getName());
		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		// The cancel action sends a "kill" intent back to this service, handled in onStartCommand.
		notification = notificationBuilder
				.a(R.drawable.ic_refresh_white_24dp)
		        .a(getString(R.string.Melrolin_refreshing))
				.b(true).c(1)
				.b(1)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel,
						getString(android.R.string.cancel),
						PendingIntent.getService(getApplicationContext(), 0,
								new Intent("kill", null,getApplicationContext(), ServiceRefresh.class),
								PendingIntent.FLAG_UPDATE_CURRENT))
				.a(PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), com.melrolin.Melrolin.class),
						PendingIntent.FLAG_UPDATE_CURRENT))
				.a();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseLocks();
		stopForeground(true);
		// quit drops any messages still pending on the worker looper.
		workerLooper.quit();
	}
	/**
	 * Posted to workerHandler by onStartCommand.
	 */
	private Runnable refreshTask = new RefreshTask(this);
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// This branch only sets the flag and changes the notification text; it does not stop the
		// service.
		if ("kill".equals(intent.getAction())) {
			cancelled=true;
			notificationBuilder.a(getString(R.string.Cancelling___));
			notificationManager.notify(notificationId, notificationBuilder.a());
		} else {
			automatic=intent.getBooleanExtra("automatic",false);
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final long lastrefresh=sp.getLong("lastrefresh", 0);
			final long currtime=System.currentTimeMillis();
			// lastrefresh <= currtime treats a future timestamp as outside the interval. Example:
			// a refresh 600,000 ms ago is under 1,200,000, so an automatic start is skipped.
			final boolean withinInterval=(currtime-lastrefresh < refreshInterval && lastrefresh<=currtime);
			// Starts only if nothing is running, this is the first start since onCreate, and the
			// request is manual or outside the interval; the timestamp is saved when the work is
			// posted.
			if(!running && startId==1 && (!automatic || !withinInterval)){
				workerHandler.post(refreshTask);
				sp.edit().putLong("lastrefresh", currtime).apply();
			}
			else if(!running) 
				stopSelf();
		}
		return Service.START_NOT_STICKY;
	}

}
