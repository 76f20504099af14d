/*
 * Sets up process-wide state when the application starts and offers shared services afterwards.
 * onCreate fills the public static fields, wraps the default uncaught exception handler, applies
 * the stored app language and initialises the helper modules in a fixed order. A lifecycle
 * callback counts started activities to tell SubscriptionsEngineHelper when the app enters the
 * foreground or background. getDownloadDir picks the download folder from preferences, falls back
 * to app-specific storage and caches write checks per directory.
 */
package com.melrolin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import com.melrolin.config.RemoteConfig;
import com.melrolin.email.EmailCollectionHelper;
import com.melrolin.receivers.NetworkReceiver;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper;
import com.melrolin.trumpet.TrumpetHelper;
import com.melrolin.utils.DeviceAppsUtils;
import com.melrolin.utils.ExceptionHandler;
import com.melrolin.utils.IvoryHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import logging.AppLogger;

import localization.LocaleUtils;

public class App extends Application implements Configuration.Provider {
	public static final String TAG = "MELROLIN";
	public static final String USER_AGENT = "Player FM - Melrolin Android";
	public static final String CHROMECAST_APP_ID = "A4C1ACB4";
	public static final String INTENT_MELROLIN_NOTIFICATION = "melrolin.notification";
	/**
	 * Both timeouts are in milliseconds: 15 * 1000 = 15000, i.e. 15 seconds.
	 */
	public static final int HTTP_CONNECT_TIMEOUT = 15 * 1000;
	public static final int HTTP_READ_TIMEOUT = 15 * 1000;

	public static final int NEW_LIMIT = 300;

	public static final double VOLUME_INCREMENT = 0.05;

	public static final int LOAD_THROTTLE = 800;

	public static final int LOW_BATTERY_THRESHOLD = 20;

    public static final String DOWNLOAD_SUBDIR = "MelrolinDownloads";
	public static final String BACKUPMANAGER_FILENAME = "backup.sync";
	public static final String BACKUPFILENAME = "melrolin_backup.opml";

	/**
	 * Assigned in onCreate to fixed paths under the external storage root; null until then.
	 */
	public static File LEGACY_DOWNLOAD_DIR;
	public static File LEGACY_TEMP_DOWNLOAD_DIR;

	/**
	 * These fields are filled in onCreate; before it runs they hold 0, null or false.
	 */
	public static int VERSION_CODE;
	public static String VERSION_NAME;
	public static String PACKAGE_NAME;
	public static String APP_NAME;
	public static boolean PRO_VERSION;
	/**
	 * U+FFFC, the Unicode object replacement character.
	 */
	public static final char OBJ_RPLC_CHAR = '\uFFFC';

	private static SharedPreferences sSharedPreferences;

	/**
	 * Memoises Misc.canWrite per directory for the life of the process, so a directory keeps its
	 * first result even if its permissions change later.
	 */
	private Map<File, Boolean> canWrites = new HashMap<>();

	private boolean canWrite(File downloadDir){
		if (!canWrites.containsKey(downloadDir)){
			Boolean can = com.melrolin.utils.Misc.canWrite(downloadDir);
			canWrites.put(downloadDir, can);
		}

		return canWrites.get(downloadDir);
	}

	/* PRIVATE */
	// keeps track of the number of started activities
	private int mActivityReferences = 0;

	// flag determining whether the current activity is changing its configurations
	private boolean mIsActivityChangingConfigurations = false;

	/* STATIC */
	private static App INSTANCE;

	/**
	 * Returns null until onCreate reaches its INSTANCE assignment, which comes after most of the
	 * startup work.
	 */
	public static synchronized App getInstance() {
		return INSTANCE;
	}

	/**
	 * Matches this process's pid against the running-process list. Gives null for a null context,
	 * no ActivityManager or no match; a null process list raises a NullPointerException, which is
	 * caught and also gives null.
	 */
	private String getProcessName(Context context) {
		if(context == null)
			return null;
		try {
			ActivityManager manager
					= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager == null)
				return null;
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (processInfo.pid == android.os.Process.myPid()) {
					return processInfo.processName;
				}
			}
		} catch (NullPointerException e){
		}
		return null;
	}

	/**
	 * Double-checked lazy creation: only the context of the first call matters and later ones are
	 * ignored. onCreate makes that first call with the application itself.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx){
		if (sSharedPreferences == null) {
			synchronized (App.class) {
				if (sSharedPreferences == null)
					sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			}
		}

		return sSharedPreferences;
	}

	private static int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	private static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * The instanceof check keeps a second call from wrapping the handler twice.
	 */
	private void initExceptionHandler() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(currentHandler instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(currentHandler, this));
		}
	}

	private void observeActivityLifecycle() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {

			}

			// Foreground is signalled only on the 0-to-1 transition and only if the last stop was
			// not a configuration change. On a rotation the old activity stops with the flag true
			// (1 to 0, no background signal), and the new one starts with the flag still true (0
			// to 1, no foreground signal).
			@Override
			public void onActivityStarted(@NonNull Activity activity) {
				// if a counter is '0', app is entering the foreground
				if(++mActivityReferences == 1 && !mIsActivityChangingConfigurations)
					// we have entered the foreground
					SubscriptionsEngineHelper.appEntersForeground();
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity) {

			}

			@Override
			public void onActivityPaused(@NonNull Activity activity) {

			}

			@Override
			public void onActivityStopped(@NonNull Activity activity) {
				// The flag must be set before the counter check below. It also carries over to the
				// next onActivityStarted, which is how a rotation suppresses both signals.
				mIsActivityChangingConfigurations = activity.isChangingConfigurations();
				// if a counter is 0, app has entered the background
				if (--mActivityReferences == 0 && !mIsActivityChangingConfigurations)
					// we entered the background
					SubscriptionsEngineHelper.appEntersBackground();
			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity) {

			}
		});
	}

	private void registerBroadcastReceivers(){
	    // Registered at runtime only on API 24 and newer. On those versions CONNECTIVITY_ACTION
	    // reaches receivers registered at runtime but not receivers declared in the manifest.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            NetworkReceiver receiver = new NetworkReceiver();
            this.registerReceiver(receiver, filter);
        }
    }

	/**
	 * WorkManager initialises itself on first use from this configuration.
	 */
	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * The base is the external files dir, or the internal files dir if the external one is
	 * unavailable; the fallback is base/MelrolinDownloads. With no stored preference, the fallback
	 * is created if needed and returned, or null if it cannot be made. A stored base such as
	 * /storage/sdcard1 gives /storage/sdcard1/MelrolinDownloads, which is used only if it exists
	 * or can be made and passes canWrite.
	 */
	public File getDownloadDir() {
		Context context = getApplicationContext();
		String dir = PrefUtils.getBaseDirForDownloads(context);
		File filesDir = context.getExternalFilesDir(null);
		if (filesDir == null)
			filesDir = getFilesDir();
		File fallbackDir = new File(filesDir, DOWNLOAD_SUBDIR);
		if (dir == null && filesDir != null)
			if (fallbackDir.isDirectory() || fallbackDir.mkdirs())
				return fallbackDir;
			else return null;
		File downloadDir = new File(dir, DOWNLOAD_SUBDIR);
		// The custom folder neither exists nor can be created, so the fallback is used without
		// touching the preference.
		if (!downloadDir.isDirectory() && !downloadDir.mkdirs()) {
			if (fallbackDir.isDirectory() || fallbackDir.mkdirs())
				return fallbackDir;
			else return null;
		} else if (canWrite(downloadDir))
				return downloadDir;
		else {
			// The folder exists but is not writable. On Android 10 and newer the stored base is
			// cleared, so later calls take the no-preference path above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				PrefUtils.setBaseDirForDownloads(context,null);
			} else {
				// Below Android 10 the preference is kept. Because canWrites caches the false
				// result, every later call repeats this broadcast.
				Intent intent = new Intent(App.INTENT_MELROLIN_NOTIFICATION);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.cannot_access_custom_download_location));
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}

			if (fallbackDir.isDirectory() || fallbackDir.mkdirs())
				return fallbackDir;
			else return null;
		}
	}

	@Override
	public void onCreate() {
		// INSTANCE is only set further down, so code run before that point sees getInstance()
		// return null.
		super.onCreate();

		// True only when the package name is exactly "com.melrolin".
		PRO_VERSION = getApplicationContext().getPackageName().equals("com.melrolin");
		// This resolves to the static one-argument getSharedPreferences, not Context's (String,
		// int) overload.
		sSharedPreferences = getSharedPreferences(this);
		initExceptionHandler();

		// initialize the 'subscriptions' library
		SubscriptionsEngineHelper.initialize(this);
		// observe the app's life cycle
		observeActivityLifecycle();

		// On Pie and newer, WebViews in secondary processes get their own data
		// directory; this must happen before any WebView is created below.
		final int PIE = Build.VERSION_CODES.P;
		if (Build.VERSION.SDK_INT >= PIE) {
			String processName = getProcessName(this);
			String packageName = getPackageName();
			// A secondary process is one whose name differs from the package name; an unknown name
			// leaves the suffix unset.
			if (!TextUtils.isEmpty(processName) && !packageName.equals(processName))
				WebView.setDataDirectorySuffix(processName);
		}

		// The language is read now but applied only after the WebView step, via
		// LocaleUtils.setLocale.
		String lang = PrefUtils.getAppLanguage(this);
		try {
			// Workaround for a localization issue: create and destroy a WebView
			// before the app language is applied (on Pie and newer only in the main process).
			if (Build.VERSION.SDK_INT >= PIE) {
				String processName = getProcessName(this);
				String packageName = getPackageName();
				if (!TextUtils.isEmpty(processName) && packageName.equals(processName)) {
					WebView dummy = new WebView(this);
					dummy.destroy();
				}
			} else {
				WebView dummy = new WebView(this);
				dummy.destroy();
			}
		}
		catch (final Exception e) {
			// A failed WebView step is only logged; startup continues and the language is still
			// applied.
			final AppLogger log = AppLogger.tag(TAG);
			log.error("onCreate: Error while applying 'webview' workaround for localization issue");
		}

        LocaleUtils.setLocale(this, lang);
        LEGACY_DOWNLOAD_DIR = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.melrolin/files/podcasts/");
		LEGACY_TEMP_DOWNLOAD_DIR = new File(Environment.getExternalStorageDirectory(),"/Android/data/com.melrolin/cache/podparts/");

		VERSION_NAME = App.getVersionName();
		VERSION_CODE = App.getVersionCode();
		PACKAGE_NAME = BuildConfig.APPLICATION_ID;
		APP_NAME = getApplicationContext().getResources().getString(R.string.app_name);

		INSTANCE = this;

		// Application.onCreate runs once per process, so each process start, including secondary
		// processes, increments the stored count.
		int launches = PrefUtils.getAppLaunchesCount(this);
		PrefUtils.setAppLaunchesCount(this, launches + 1);

		// Only a build whose package is not "com.melrolin" records whether the pro app is
		// installed.
		if (!PRO_VERSION)
			PrefUtils.setIsMelrolinProInstalled(this, DeviceAppsUtils.isMelrolinProInstalled(this));

		// register broadcast receivers
		registerBroadcastReceivers();
		IvoryHelper.initializeIvory(this);
		RemoteConfig.init(this);
		// initialize the subscriptions library
        SubscriptionsEngineHelper.initializeSubscriptionsEngine(this);

        // initialize Trumpet
        TrumpetHelper.initialize(this);

		// reset on every app start
		PrefUtils.setFlagUpgradeScreenClosed(this, false);

        // initialize the "email collection" module
		EmailCollectionHelper.initialize(this);
	}

}
