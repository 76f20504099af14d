/*
 * Serves both as the app's settings screen and as a static accessor for stored settings and
 * counters. The static getters and setters use one of two stores. The default shared preferences
 * hold the string keys that match the settings XML loaded in onCreate. The store from
 * App.getSharedPreferences holds the KEY_ constants for theme, launch counts, prompt counters,
 * premium flags and prices. onCreate applies the saved theme, inflates the settings, fills the
 * sleep timer intervals and calls setup, which wires listeners, summaries and the download storage
 * list. While the screen is started, onSharedPreferenceChanged turns writes into EventBus events
 * or rescheduling.
 */
package com.melrolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.app.NavUtils;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.melrolin.backup.Backup;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.languages.AppLanguageHelper;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.playback.Playback;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.premium.PremiumHelper;
import com.melrolin.themes.ThemesPickerHelper;
import com.melrolin.utils.CircleList;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;
import com.melrolin.utils.PermissionUtil;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Listens to changes in two ways. onPreferenceChange is attached to single preferences in setup
 * and refreshes their summaries before a value is saved. onSharedPreferenceChanged reacts after
 * any default preference is written, but only between onStart and onStop.
 */
public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener,
		OnSharedPreferenceChangeListener {

	/**
	 * Keys for values kept in the store from App.getSharedPreferences, not in the default
	 * preferences behind the settings XML. Reading one of them from the other store returns the
	 * default value instead of the saved one.
	 */
	private static final String KEY_APP_THEME = "KEY_APP_THEME";
	private static final String KEY_APP_LAUNCHES_COUNT = "KEY_APP_LAUNCHES_COUNT";
	private static final String KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT = "KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT";
	private static final String KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP = "KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP";
	private static final String KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT = "KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT";
	private static final String KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT = "KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT";
	private static final String KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT = "KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT";
	private static final String KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT = "KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT";
	private static final String KEY_RATE_PROMPT_DISPLAY_TIMESTAMP = "KEY_RATE_PROMPT_DISPLAY_TIMESTAMP";
	private static final String KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT = "KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT";
	private static final String KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT = "KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT";
	private static final String KEY_IS_PREMIUM_USER = "KEY_IS_PREMIUM_USER";
	private static final String KEY_IS_MELROLIN_PRO_INSTALLED = "KEY_IS_MELROLIN_PRO_INSTALLED";
	private static final String KEY_APP_RATED = "KEY_APP_RATED";
	private static final String KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL = "KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL";

	/**
	 * Key of the timestamp of the last app crash in {@link android.content.SharedPreferences}.
	 */
	public static final String KEY_LAST_APP_CRASH_TIMESTAMP = "KEY_LAST_APP_CRASH_TIMESTAMP";

	/**
	 * String values stored under KEY_APP_THEME and matched in getAppTheme. A stored value not
	 * listed here falls back to the base style there.
	 */
	public class Theme {
		public static final String DEFAULT = "classic";
		public static final String PODCAST_AND_WINE = "podcast_and_wine";
		public static final String FORMAL = "formal";
		public static final String LUNAR = "lunar";
		public static final String EMPIRE = "empire";
		public static final String GRAPHITE = "graphite";
		public static final String CLASSIC_LIGHT = "classic_light";
		public static final String BEACH = "beach";
		public static final String MINT = "mint";
	}

	/**
	 * Sleep timer choices in milliseconds, filled in onCreate starting with Long.MAX_VALUE for
	 * off. The sleep preference's click listener reads them through next() and current().
	 */
	private final CircleList<Long> mSleepTimerIntervals = new CircleList<>();

	/**
	 * Every KEY_ constant goes through this store, while the literal keys such as "act_as_fwd_rwd"
	 * go to the default preferences.
	 */
	private static SharedPreferences getSharedPreferences(final Context context) {
		return App.getSharedPreferences(context);
	}

	/**
	 * Returns true until the setting has been written, as does alwaysShowPlayerInPlaylist below.
	 */
	public static boolean actAsFwdRew(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("act_as_fwd_rwd", true);
	}

	public static Boolean alwaysShowPlayerInPlaylist(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_player", true);
	}

	/**
	 * Gives the free space as short human-readable text for the storage summaries. A failing
	 * StatFs gives 0 bytes, which is formatted as zero.
	 */
	private String checkAvailableSpace(String checkThis) {
		Context context = getApplicationContext();
		long longSpaceLeft = checkAvailableSpaceLong(checkThis);
		return "" + Formatter.formatShortFileSize(context, longSpaceLeft);
	}

	/**
	 * Multiplies block size by available blocks after widening to long: 4096-byte blocks times
	 * 1,000,000 blocks is 4,096,000,000 bytes, past the int limit of 2,147,483,647. Any exception,
	 * such as a path StatFs rejects, is printed and yields 0, so the space check in setup then
	 * fails.
	 */
	private long checkAvailableSpaceLong(String checkThis) {
		long spaceLeft = 0;
		try {
			StatFs fs = new StatFs(checkThis);
			spaceLeft = (long) fs.getBlockSize() * fs.getAvailableBlocks();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spaceLeft;
	}

	/**
	 * Formats the total from checkDirSizeLong for the summary of the storage that holds the
	 * current downloads.
	 */
	private String checkDirSize(File downloadsDir) {
		Context context = getApplicationContext();
		Long longSpaceLeft = checkDirSizeLong(downloadsDir);
		return "" + Formatter.formatShortFileSize(context, longSpaceLeft);
	}

	@SuppressWarnings("ConstantConditions")
	private Long checkDirSizeLong(File downloadDir) {
		// A null, missing or unlistable directory counts as 0 bytes, so any storage with free
		// space passes the size check.
		if (downloadDir == null || downloadDir.listFiles() == null) {
			return 0L;
		}

		Long dirSize = 0L;

		// Sums only the direct entries and does not walk into subfolders. Three files of 10, 20
		// and 30 MB give 60 MB whatever lies below them.
		for (File downloadFile : downloadDir.listFiles()) {
			dirSize += downloadFile.length();
		}
		return dirSize;
	}

	@SuppressWarnings("ConstantConditions")
	private void exportSubscriptionsToOpml() {

		// On API 23 and above without write permission, only the request is made and the method
		// returns. onRequestPermissionsResult calls it again afterwards.
		if ((PermissionUtil.API_23) && (!PermissionUtil.hasWriteExternalStoragePermission(this))) {
			PermissionUtil.requestWriteExternalStoragePermission(this);
		} else {

			// Writes into the public Downloads folder under the fixed name App.BACKUPFILENAME.
			final File opmlFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), App.BACKUPFILENAME);

			// toOPMLFile reports success as a boolean. On success the path is shown with a share
			// button; on failure a short error toast appears.
			if (new Backup(this).toOPMLFile(opmlFile, false)) {

				new AlertDialog.Builder(this)
						.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The file is shared as a content URI from FileProvider. The
								// authority built here, package name plus ".share.files", has to
								// match the provider declared for the app, or getUriForFile
								// throws.
								ShareCompat.IntentBuilder.from(Preferences.this)
										.setStream(FileProvider.getUriForFile(Preferences.this.getApplicationContext(),
												Preferences.this.getApplicationContext().getPackageName() + ".share.files",
												opmlFile))
										.setType("text/xml")
										.startChooser();
							}
						})
						.setNegativeButton(R.string.close, null)
						.setTitle(R.string.dialog_opml_export_title)
						.setMessage(opmlFile.getAbsolutePath())
						.create()
						.show();

			} else {
				Toast.makeText(getApplicationContext(), R.string.error_opml_export_write, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * @return App language saved in shared preferences or 'en' (English) if none is saved yet.
	 */
	@NonNull
	public static String getAppLanguage(@NonNull Context context) {
		// Only an absent key yields "en". A stored empty string is returned as is, and setLanguage
		// handles that case.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("locale_lang", "en");
	}

	public static int getAppLaunchesCount(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_APP_LAUNCHES_COUNT, 0);
	}

	/**
	 * @return style of the app theme saved in shared preferences, or of the base theme if none is saved
	 */
	@StyleRes
	public static int getAppTheme(@NonNull final Context context, boolean dialog) {
		@NonNull final String theme = getSharedPreferences(context).getString(KEY_APP_THEME, Theme.DEFAULT);
		// The dialog flag picks each theme's DialogActivityStyle variant; otherwise the plain
		// theme style is used.
		@StyleRes int style = dialog ? R.style.Theme_Melrolin_Base_DialogActivityStyle : R.style.Theme_Melrolin_Base;

		// The switch has no default branch, so a theme string without a case keeps the base style
		// set above.
		switch (theme) {
			case Theme.DEFAULT:
				style = dialog ? R.style.Theme_Melrolin_Base_DialogActivityStyle : R.style.Theme_Melrolin_Base;
				break;
			case Theme.PODCAST_AND_WINE:
				style = dialog ? R.style.Theme_Melrolin_PodcastAndWine_DialogActivityStyle : R.style.Theme_Melrolin_PodcastAndWine;
				break;
			case Theme.FORMAL:
				style = dialog ? R.style.Theme_Melrolin_Formal_DialogActivityStyle : R.style.Theme_Melrolin_Formal;
				break;
			case Theme.LUNAR:
				style = dialog ? R.style.Theme_Melrolin_Lunar_DialogActivityStyle : R.style.Theme_Melrolin_Lunar;
				break;
			case Theme.EMPIRE:
				style = dialog ? R.style.Theme_Melrolin_Empire_DialogActivityStyle : R.style.Theme_Melrolin_Empire;
				break;
			case Theme.GRAPHITE:
				style = dialog ? R.style.Theme_Melrolin_Graphite_DialogActivityStyle : R.style.Theme_Melrolin_Graphite;
				break;
			case Theme.CLASSIC_LIGHT:
				style = dialog ? R.style.Theme_Melrolin_ClassicLight_DialogActivityStyle : R.style.Theme_Melrolin_ClassicLight;
				break;
			case Theme.BEACH:
				style = dialog ? R.style.Theme_Melrolin_Beach_DialogActivityStyle : R.style.Theme_Melrolin_Beach;
				break;
			case Theme.MINT:
				style = dialog ? R.style.Theme_Melrolin_Mint_DialogActivityStyle : R.style.Theme_Melrolin_Mint;
				break;
		}

		return style;
	}

	public static boolean getAudioFocusMisbehave(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("misbehave_focus", false);
	}

	/**
	 * Automatic downloads stay off until the setting has been written.
	 */
	public static Boolean getAutoDownload(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", false);
	}

	/**
	 * Null when no folder has ever been chosen. setNewDownloadLocation stores the storage root
	 * here, not the download subfolder inside it.
	 */
	public static String getBaseDirForDownloads(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("basedir", null);
	}

	public static Boolean getClassicMode(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("classic_mode", false);
	}

	public static Boolean getContinuousPlay(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("continuous_play", true);
	}

	public static boolean getDeleteWhenListened(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("delete_when_listened", false);
	}

	/**
	 * Ignores the context and always reports no limit.
	 */
	@Deprecated
	public static long getDownloadLimit(final Context context) {
		return Long.MAX_VALUE;
	}

	public static boolean getDisablePeripherals(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_peripherals", false);
	}

	public static int getDownloadsCountSinceAppInstall(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL, 0);
	}

	public static Boolean getDownloadsTop(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("downloads_top", false);
	}

	/**
	 * List preferences save their values as strings, so the skip amount is parsed here with
	 * default "30000". A stored value that is not an integer makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int getFwdSkipAmount(final Context context) {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
				"fwd_skip_amount", "30000"));
	}

	public static long getLastAppCrashTimestamp(@NonNull Context context) {
		return getSharedPreferences(context).getLong(KEY_LAST_APP_CRASH_TIMESTAMP, 0L);
	}

	public static Boolean getNotifications(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", false);
	}

	public static int getPremiumPromoAfterAppOpenDisplayCount(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT, 0);
	}

	public static long getPremiumPromoAfterAppOpenDisplayTimestamp(@NonNull Context context) {
		return getSharedPreferences(context).getLong(KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP, 0L);
	}

	/**
	 * Reads App.getSharedPreferences directly, which is the same store the getSharedPreferences
	 * helper returns. The value is null until a price text has been saved.
	 */
	public static String getPremiumSubscriptionMonthlyPriceText(@NonNull Context context) {
		return App.getSharedPreferences(context).getString(KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT, null);
	}

	public static String getPremiumSubscriptionYearlyPriceText(@NonNull Context context) {
		return App.getSharedPreferences(context).getString(KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT, null);
	}

	public static int getRatePromptAddToStreamPlaylistDisplayCount(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT, 0);
	}

	public static long getRatePromptDisplayTimestamp(@NonNull Context context) {
		return getSharedPreferences(context).getLong(KEY_RATE_PROMPT_DISPLAY_TIMESTAMP, 0L);
	}

	public static int getRatePromptEpisodeDownloadedDisplayCount(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT, 0);
	}

	public static int getRatePromptPlaybackStartedDisplayCount(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT, 0);
	}

	public static int getRatePromptSubscribedToSeriesDisplayCount(@NonNull Context context) {
		return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT, 0);
	}

	/**
	 * Maps the stored list value to an interval. "1hr", "2hr", "8hr" and "nightly" each have their
	 * own member, while "never" and any other string give never.
	 */
	public static Automatics.interval getRefreshInterval(final Context context) {
		Automatics.interval result = Automatics.interval.never;
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("auto_refresh", "never");
		if ("1hr".equals(value)) {
			result = Automatics.interval.onehour;
		} else if ("2hr".equals(value)) {
			result = Automatics.interval.twohour;
		} else if ("8hr".equals(value)) {
			result = Automatics.interval.eighthour;
		} else if ("nightly".equals(value)) {
			result = Automatics.interval.nightly;
		}
		return result;
	}

	public static Boolean getRefreshOnLaunch(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("refresh_on_launch", false);
	}

	public static Boolean getRequireBatteryAuto(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("require_battery_auto", true);
	}

	public static Boolean getRequirePowerAuto(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("require_power_auto", false);
	}

	public static Boolean getRequireWifiAlways(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("require_wifi_always", false);
	}

	public static Boolean getRequireWifiAuto(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("require_wifi_auto", true);
	}

	public static boolean getResumeAfterPlugin(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("resume_after_noisy", false);
	}

	/**
	 * Parsed like getFwdSkipAmount, with default "10000".
	 */
	public static int getRwdSkipAmount(final Context context) {
		return Integer
				.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("rwd_skip_amount", "10000"));
	}

	public static Boolean getShowSpaceLeft(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("space_left", true);
	}

	/**
	 * Parsed from a string with default "0". A non-numeric value makes Long.valueOf throw.
	 */
	public static long getSleepTriggerTime(Context context) {
		return Long.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("sleep", "0"));
	}

	/**
	 * Falls back to the system notification sound URI both when nothing is stored and when parsing
	 * throws.
	 */
	public static Uri getSound(final Context context) {
		Uri toParse = null;
		String path = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("sound", "content://settings/system/notification_sound");

		try {
			toParse = Uri.parse(path);
		} catch (Exception e) {
			toParse = Uri.parse("content://settings/system/notification_sound");
		}

		return toParse;
	}

	/**
	 * Flags from the App store are false until they are set.
	 */
	public static boolean isAppRated(@NonNull Context context) {
		return getSharedPreferences(context).getBoolean(KEY_APP_RATED, false);
	}

	public static boolean isMelrolinProInstalled(@NonNull Context context) {
		return getSharedPreferences(context).getBoolean(KEY_IS_MELROLIN_PRO_INSTALLED, false);
	}

	/**
	 * A locally stored flag. setup checks premium status through MembershipUtils instead.
	 */
	public static boolean isPremiumUser(@NonNull Context context) {
		return getSharedPreferences(context).getBoolean(KEY_IS_PREMIUM_USER, false);
	}

	public static Boolean playlistStreamsEnabled(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playlist_streams", false);
	}

	/**
	 * Saves the specified language in the shared preferences.
	 */
	public static void setAppLanguage(@NonNull Context context, @NonNull String language) {
		// apply() writes to disk asynchronously, but the next read in this process already sees
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("locale_lang", language).apply();
	}

	/**
	 * No increment happens here: each setter overwrites the previous value with the one given, so
	 * a counter has to be read, changed and written back.
	 */
	public static void setAppLaunchesCount(@NonNull Context context, int appLaunchesCount) {
		getSharedPreferences(context).edit().putInt(
				KEY_APP_LAUNCHES_COUNT,
				appLaunchesCount
		).apply();
	}

	public static void setAppRated(@NonNull Context context, boolean appRated) {
		getSharedPreferences(context).edit().putBoolean(
				KEY_APP_RATED,
				appRated
		).apply();
	}

	public static void setAppTheme(@NonNull Context context, @NonNull String theme) {
		getSharedPreferences(context).edit().putString(
				KEY_APP_THEME,
				theme
		).apply();
	}

	public static void setDownloadsCountSinceAppInstall(@NonNull Context context, int downloadsCountSinceAppInstall) {
		getSharedPreferences(context).edit().putInt(
				KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL,
				downloadsCountSinceAppInstall
		).apply();
	}

	public static void setIsMelrolinProInstalled(@NonNull Context context, boolean isMelrolinProInstalled) {
		getSharedPreferences(context).edit().putBoolean(
				KEY_IS_MELROLIN_PRO_INSTALLED,
				isMelrolinProInstalled
		).apply();
	}

	public static void setIsPremiumUser(@NonNull Context context, boolean isPremiumUser) {
		getSharedPreferences(context).edit().putBoolean(
				KEY_IS_PREMIUM_USER,
				isPremiumUser
		).apply();
	}

	/**
	 * Runs from setup after the XML is inflated, because findPreference("locale_lang") needs the
	 * preference hierarchy.
	 */
	private void setLanguage() {
		String appLanguage = getAppLanguage(this);
		// Covers a stored empty string, which getAppLanguage passes through unchanged.
		if (TextUtils.isEmpty(appLanguage)) {
			appLanguage = "en";
		}
		String langText = getString(R.string.setting_app_language_title, AppLanguageHelper.getLanguageName(appLanguage));
		Preference button = findPreference("locale_lang");
		button.setTitle(langText);
		// A click opens the language picker instead of an editor, and returning true marks the
		// click as handled.
		button.setOnPreferenceClickListener(preference -> {
			AppLanguageHelper.showAppLanguagePickerDialog(Preferences.this);
			return true;
		});
	}

	/**
	 * Moves downloaded files into App.DOWNLOAD_SUBDIR under the chosen storage root. Playback is
	 * stopped and ServiceDownload is started first. Next the subfolder is created and checked for
	 * writing, and the new root is saved as "basedir". Then each file is renamed, and if any
	 * rename fails a background task copies the files instead. Either path notifies the episode
	 * content URIs and closes the screen.
	 */
	private void setNewDownloadLocation(final String newDirectoryPending) {

		File fromDir = App.getInstance().getDownloadDir();
		// Without a current download folder there is nothing to move, so the method returns
		// without a message.
		if (fromDir == null) {
			return;
		}

		// The listing is taken once and reused by both the rename loop and the copy task.
		final File[] fromDirFiles = fromDir.listFiles();

		File selectedDir = new File(newDirectoryPending);
		final File selectedDirMelrolinDownloads = new File(selectedDir, App.DOWNLOAD_SUBDIR);

		// transferDone works as the failure flag: it is set when the pending path or the old
		// folder's listing is null, and then only an error toast is shown.
		boolean transferDone = (newDirectoryPending == null || fromDirFiles == null);
		if (transferDone) {
			Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
		} else {
			try {
				// Playback is stopped through the session token before any file moves. An
				// exception here is printed, and the move goes on.
				MediaControllerCompat controller = new MediaControllerCompat(getApplicationContext(), PlaybackService.token);
				controller.getTransportControls().stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			startService(new Intent("sa", null, this, ServiceDownload.class));

			// An existing subfolder is reused; otherwise mkdir creates it, and mkdir does not
			// create missing parent folders.
			boolean created = selectedDirMelrolinDownloads.exists() || selectedDirMelrolinDownloads.mkdir();
			boolean canWriteFlag = Misc.canWrite(selectedDirMelrolinDownloads);

			// If the subfolder can't be made or written to, basedir keeps its old value and no
			// file is touched.
			if (!created || !canWriteFlag) {
				Toast.makeText(
						getApplicationContext(),
						R.string.error_cant_create_directory,
						Toast.LENGTH_LONG
				).show();
			} else {
				// The storage root is saved before any file moves, so basedir points at the new
				// place even if some files then fail to move.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.edit()
						.putString("basedir", selectedDir.toString())
						.apply();

				boolean moveOk = true;
				// Subfolders are skipped, so only plain files move. renameTo returns false instead
				// of throwing, for example when source and target lie on different file systems.
				for (File file : fromDirFiles) {
					if (!file.isDirectory()) {
						boolean ok = file.renameTo(new File(selectedDirMelrolinDownloads, file.getName()));
						if (!ok) {
							moveOk = false;
						}
					}
				}
				// After any failed rename, every listed file goes through the copy task. It opens
				// each source, copies it into the new subfolder and deletes the source after a
				// successful copy.
				if (!moveOk) {
					new AsyncTask<Void, Void, Void>() {
						// moved starts at 1 and rises after each successful copy, while filecount
						// is the full listing length, directories included. With 3 plain files the
						// dialog opens at 1 of 3.
						int moved = 1;
						int filecount;
						ProgressDialog pbar;

						@Override
						protected void onPreExecute() {
							filecount = fromDirFiles.length;
							// The dialog is indeterminate and not cancelable, so the user stays on
							// it until onPostExecute dismisses it.
							pbar = ProgressDialog.show(Preferences.this,
									null,
									Preferences.this.getString(R.string.settings_downloads_transfer_progress,
											moved,
											filecount
									),
									true,
									false
							);
							pbar.show();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Runs off the main thread. A file whose copy throws is printed and
							// left in the old folder, and the loop continues with the next file.
							for (File file : fromDirFiles) {
								if (!file.isDirectory()) {
									FileInputStream input = null;
									BufferedOutputStream output = null;
									try {
										input = new FileInputStream(file);
										output = new BufferedOutputStream(new FileOutputStream(new File(selectedDirMelrolinDownloads, file
												.getName())));
										IOUtils.copy(input, output);
										output.flush();
										moved++;
										file.delete();
									} catch (IOException e) {
										e.printStackTrace();
									} finally {
										if (input != null) {
											try {
												input.close();
											} catch (IOException e) {
											}
										}
										if (output != null) {
											try {
												output.close();
											} catch (IOException e) {
											}
										}
									}
									// Runs once per plain file, whether or not its copy succeeded.
									// onProgressUpdate then rewrites the message on the main
									// thread with the current moved count.
									publishProgress();
								}
							}
							return null;
						}

						@Override
						protected void onProgressUpdate(Void... values) {
							pbar.setMessage(Preferences.this.getString(R.string.settings_downloads_transfer_progress,
									moved,
									filecount
							));
						}

						@Override
						protected void onPostExecute(Void result) {
							// Any exception from dismissing the dialog is ignored, so the
							// notifications and finish still run.
							try {
								pbar.dismiss();
							} catch (Exception e) {
							}
							// Notifying both episode URIs lets registered observers requery and
							// see the new file locations before the screen closes.
							Preferences.this.getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
							Preferences.this.getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);

							finish();
						}
					}.execute();
				} else {
					// Same ending as the copy task, reached when every rename succeeded.
					getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
					getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);

					finish();
				}
			}
		}
	}

	public static void setPremiumPromoAfterAppOpenDisplayCount(@NonNull Context context, int premiumPromoAfterAppOpenDisplayCount) {
		getSharedPreferences(context).edit().putInt(
				KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT,
				premiumPromoAfterAppOpenDisplayCount
		).apply();
	}

	public static void setPremiumPromoAfterAppOpenDisplayTimestamp(@NonNull Context context, long premiumPromoAfterAppOpenDisplayTimestamp) {
		getSharedPreferences(context).edit().putLong(
				KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP,
				premiumPromoAfterAppOpenDisplayTimestamp
		).apply();
	}

	public static void setPremiumSubscriptionMonthlyPriceText(@NonNull Context context, @NonNull String premiumSubscriptionMonthlyPriceText) {
		App.getSharedPreferences(context).edit().putString(
				KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT,
				premiumSubscriptionMonthlyPriceText
		).apply();
	}

	public static void setPremiumSubscriptionYearlyPriceText(@NonNull Context context, @NonNull String premiumSubscriptionYearlyPriceText) {
		App.getSharedPreferences(context).edit().putString(
				KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT,
				premiumSubscriptionYearlyPriceText
		).apply();
	}

	public static void setRatePromptAddToStreamPlaylistDisplayCount(@NonNull Context context, int ratePromptAddToStreamPlaylistDisplayCount) {
		getSharedPreferences(context).edit().putInt(
				KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT,
				ratePromptAddToStreamPlaylistDisplayCount
		).apply();
	}

	public static void setRatePromptDisplayTimestamp(@NonNull Context context, long lastRatePromptDisplayTimestamp) {
		getSharedPreferences(context).edit().putLong(
				KEY_RATE_PROMPT_DISPLAY_TIMESTAMP,
				lastRatePromptDisplayTimestamp
		).apply();
	}

	public static void setRatePromptEpisodeDownloadedDisplayCount(@NonNull Context context, int ratePromptEpisodeDownloadedDisplayCount) {
		getSharedPreferences(context).edit().putInt(
				KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT,
				ratePromptEpisodeDownloadedDisplayCount
		).apply();
	}

	public static void setRatePromptPlaybackStartedDisplayCount(@NonNull Context context, int ratePromptPlaybackStartedDisplayCount) {
		getSharedPreferences(context).edit().putInt(
				KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT,
				ratePromptPlaybackStartedDisplayCount
		).apply();
	}

	public static void setRatePromptSubscribedToSeriesDisplayCount(@NonNull Context context, int ratePromptSubscribedToSeriesDisplayCount) {
		getSharedPreferences(context).edit().putInt(
				KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT,
				ratePromptSubscribedToSeriesDisplayCount
		).apply();
	}

	/**
	 * @param time Sleep time end in milliseconds or {@link Long#MAX_VALUE} if sleep timer is off.
	 */
	private void setSleepTimer(long time) {
		Preference button = findPreference("sleep");

		if (time == Long.MAX_VALUE) {
			button.setSummary(getString(R.string.settings_off).toUpperCase());
		} else {
			// Rounded to whole minutes, so a timer just set to 15 minutes shows 15 even when a few
			// milliseconds have passed since.
			long sleepDuration = Math.round((time - System.currentTimeMillis()) / 60000.0); // 60000: milliseconds per minute
			// Shows the end timestamp as a time of day only, with AM/PM capitalized where the
			// locale uses it.
			CharSequence formattedTime = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM);
			button.setSummary(Phrase.from(getString(R.string.settings_sleep_timer_on))
					.put("duration_value", String.valueOf(sleepDuration))
					.put("end_time", formattedTime)
					.format()
			);
		}
	}

	private void setVersionName() {
		final String versionNameForUser = getString(R.string.app_version_number, Misc.getVersionNameForUser());
		final Preference versionNameButton = findPreference("version_name");
		versionNameButton.setTitle(versionNameForUser);
	}

	/**
	 * Must run after addPreferencesFromResource, because each findPreference here needs the
	 * inflated XML and most results are used without a null check.
	 */
	private void setup() {

		setVersionName();

		// Playback.sleep holds the timer's end timestamp, so reopening the screen shows a timer
		// that is still running.
		setSleepTimer(Playback.sleep);

		// For premium members the upgrade entry is removed from the screen; for others a click
		// opens the upgrade screen.
		Preference premiumButton = getPreferenceManager().findPreference("get_premium");
		if (premiumButton != null) {
			if (MembershipUtils.isPremiumMember(getApplicationContext())) {
				getPreferenceScreen().removePreference(premiumButton);
			} else {
				premiumButton.setOnPreferenceClickListener(preference -> {
					PremiumHelper.showUpgradeScreen(getApplicationContext());
					return true;
				});
			}
		}

		Preference themeButton = getPreferenceManager().findPreference("app_theme");
		if (themeButton != null) {
			themeButton.setOnPreferenceClickListener(preference -> {
				ThemesPickerHelper.showThemePicker(Preferences.this);
				return true;
			});
		}

		// The import entry stays only in the pro build, when Bridge reports isAitPodkaInstalled
		// and not isAitPodkaClassicInstalled. Otherwise it is removed from the screen.
		Preference importFromFree = getPreferenceManager().findPreference("import_from_free");
		Bridge bridge = new Bridge(getApplicationContext());
		boolean proVersion = App.PRO_VERSION;
		boolean installed = bridge.isAitPodkaInstalled();
		boolean unsupported = bridge.isAitPodkaClassicInstalled();
		if (!proVersion || !installed || unsupported) {
			getPreferenceScreen().removePreference(importFromFree);
		} else {
			importFromFree.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Bridge b = new Bridge(getApplicationContext());
					b.startImportActivity(Preferences.this);
					return true;
				}
			});
		}

		ListPreference refreshIntervalPreference = (ListPreference) findPreference("auto_refresh");
		// findIndexOfValue returns -1 when the stored value is not among the entry values, and the
		// summary from the XML then stays.
		int index = refreshIntervalPreference.findIndexOfValue(refreshIntervalPreference.getValue());
		if (index != -1) {
			refreshIntervalPreference.setSummary(refreshIntervalPreference.getEntries()[index]);
		}

		// Both report through onPreferenceChange, which only refreshes the summary of list
		// preferences.
		findPreference("auto_refresh").setOnPreferenceChangeListener(this);
		findPreference("downloads_top").setOnPreferenceChangeListener(this);

		CheckBoxPreference powerRefresh = (CheckBoxPreference) findPreference("refresh_on_power");
		// The checkbox reflects the enabled state of the PowerConnectReceiver component rather
		// than a stored preference value.
		int powerSetting = getPackageManager().getComponentEnabledSetting(
				new ComponentName(getApplicationContext(), Automatics.PowerConnectReceiver.class));
		// Only the explicitly enabled state counts. The default state shows as unchecked even
		// though the receiver may run.
		powerRefresh.setChecked(powerSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		// A click enables or disables the receiver component itself. The package manager keeps
		// that setting across app restarts.
		findPreference("refresh_on_power").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The checkbox has already toggled when the click listener runs, so this is the
				// new state. DONT_KILL_APP keeps the app from being killed.
				boolean enabled = ((CheckBoxPreference) preference).isChecked();

				int actionTaken = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

				getPackageManager().setComponentEnabledSetting(
						new ComponentName(getApplicationContext(), Automatics.PowerConnectReceiver.class),
						actionTaken,
						PackageManager.DONT_KILL_APP);

				return true;
			}
		});

		findPreference("backup").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				exportSubscriptionsToOpml();
				return true;
			}
		});

		// Each click moves through the interval list. Off stores Long.MAX_VALUE as the end; any
		// other choice stores now plus current(). A 15-minute choice made at 10:00 sets the end to
		// 10:15, and the summary reads 15 minutes.
		findPreference("sleep").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				long interval = mSleepTimerIntervals.next();
				long sleepTimerEndTimestamp;
				if (interval == Long.MAX_VALUE) {
					sleepTimerEndTimestamp = interval;
				} else {
					sleepTimerEndTimestamp = System.currentTimeMillis() + mSleepTimerIntervals.current();
				}
				Playback.sleep = sleepTimerEndTimestamp;
				setSleepTimer(sleepTimerEndTimestamp);
				return true;
			}
		});

		// Opens credits.html in ActivityHtml, passing the name through the "filename" extra.
		findPreference("credits").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent showCredits = new Intent(Preferences.this, ActivityHtml.class);
				showCredits.putExtra("filename", "credits.html");
				startActivity(showCredits);
				return true;
			}
		});

		findPreference("clearimagecache").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Deletes only the .png files directly inside the external cache folder. A null
				// listing skips deletion, and the toast appears either way.
				File[] filesToDelete = getExternalCacheDir().listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".png");
					}
				});

				if (filesToDelete != null) {
					for (File fileToDelete : filesToDelete) {
						fileToDelete.delete();
					}
				}
				Toast.makeText(Preferences.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		findPreference("diagnose").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String diagnosis;
				try {
					// isNetworkingAllowedOrThrow signals a blocked automatic action by throwing
					// IOException. Its message fills reason_message in the dialog.
					Misc.isNetworkingAllowedOrThrow(Preferences.this.getApplicationContext(), true);
					diagnosis = getString(R.string.preferences_diagnose_automatic_actions_allowed);
				} catch (IOException e) {
					String diagnosisError = getString(R.string.preferences_diagnose_automatic_actions_not_allowed);
					diagnosis = Phrase.from(diagnosisError)
							.put("reason_message", e.getMessage())
							.format()
							.toString();
				}
				new AlertDialog.Builder(Preferences.this)
						.setMessage(diagnosis)
						.setPositiveButton(R.string.dialog_action_ok, null)
						.setCancelable(true)
						.create()
						.show();
				return true;
			}
		});

		// Opens the directory picker with request code 50. onActivityResult matches that code and
		// reads the chosen path from the "dir" extra.
		Preference downloadLocationButton = findPreference("basedir");
		downloadLocationButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent showDirs = new Intent(Preferences.this, ActivityDirectoryPicker.class);
				startActivityForResult(showDirs, 50);
				return true;
			}
		});

		// Adds one entry per external files folder to the download location screen. Each entry
		// gets a lower order than the basedir button, so it is listed above it.
		PreferenceScreen downloadLocationScreen = (PreferenceScreen) findPreference("downloadlocationscreen");
		int order = downloadLocationButton.getOrder();

		File[] dirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
		boolean found = false;

		if (dirs != null) {
			// storages are numbered downwards, while their order also decreases
			int storageOrder = dirs.length;
			// With two folders and a basedir order of 10, the first folder gets order 9 and number
			// 2 and the second gets order 8 and number 1, so number 1 is listed first.
			// storageOrder starts at the full array length, null entries included.
			for (final File dir : dirs) {
				// sdcard might not be inserted or might have died for some
				// other reason
				if (dir != null) {
					final String spaceLeft = checkAvailableSpace(dir.toString());
					Preference btn = new Preference(this);
					btn.setTitle(Phrase.from(getString(R.string.settings_downloads_location_available_storage_title))
							.put("storage_order", storageOrder)
							.put("storage_path", dir.toString())
							.format());

					String summary = Phrase.from(getString(R.string.settings_downloads_location_available_storage_summary))
							.put("available_space", spaceLeft)
							.format()
							.toString();

					btn.setOrder(--order);
					btn.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Checked again at click time: the move goes on only when free space
							// is strictly greater than the size of the current download folder's
							// direct files.
							boolean isEnoughFreeSpace = checkAvailableSpaceLong(dir.toString()) > checkDirSizeLong(
									App.getInstance().getDownloadDir()
							);
							if (isEnoughFreeSpace) {
								setNewDownloadLocation(dir.toString());
							} else {
								Toast.makeText(Preferences.this,
										R.string.error_insufficient_space,
										Toast.LENGTH_SHORT
								).show();
							}

							return true;
						}
					});

					downloadLocationScreen.addPreference(btn);

					// The storage that holds the current download folder is disabled so it can't
					// be picked again, and its summary adds the size of the downloads.
					if (dir.equals(App.getInstance().getDownloadDir().getAbsoluteFile().getParentFile())) {
						btn.setEnabled(false);
						summary = Phrase.from(getString(R.string.settings_downloads_location_selected_storage_summary))
								.put("available_space", spaceLeft)
								.put("downloads_size", checkDirSize(App.getInstance().getDownloadDir()))
								.format()
								.toString();
						found = true;
					}
					btn.setSummary(summary);
					storageOrder--;
				}
			}
		}

		// When no listed storage matched, the basedir entry shows the parent path of the current
		// download folder instead.
		if (!found && App.getInstance().getDownloadDir().getAbsoluteFile().getParentFile() != null) {
			downloadLocationButton.setSummary(App.getInstance().getDownloadDir().getAbsoluteFile().getParent() + "");
		}

		setLanguage();
	}

	public static Boolean shortTimeSince(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("short_time_since", true);
	}

	public static Boolean showNavigationTabs(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_navigation_tabs", true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only request code 50 from the directory picker is handled. A cancelled picker returns
		// another result code and changes nothing.
		switch (requestCode) {
			case 50:
				if (resultCode == Activity.RESULT_OK) {
					setNewDownloadLocation(data.getStringExtra("dir"));
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the activity's views are created with it.
		setTheme(getAppTheme(getApplicationContext(), false));
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		setTitle(Phrase.from(getString(R.string.settings_for)).put("app_name", App.APP_NAME)
				.put("app_version", App.VERSION_NAME)
				.format());

		// The order of adding is the order of the choices: off, then 15, 30, 45, 60, 90 and 120
		// minutes.
		mSleepTimerIntervals.add(Long.MAX_VALUE);
		mSleepTimerIntervals.add(15 * DateUtils.MINUTE_IN_MILLIS);
		mSleepTimerIntervals.add(30 * DateUtils.MINUTE_IN_MILLIS);
		mSleepTimerIntervals.add(45 * DateUtils.MINUTE_IN_MILLIS);
		mSleepTimerIntervals.add(60 * DateUtils.MINUTE_IN_MILLIS);
		mSleepTimerIntervals.add(90 * DateUtils.MINUTE_IN_MILLIS);
		mSleepTimerIntervals.add(120 * DateUtils.MINUTE_IN_MILLIS);

		setup();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onNavigateUp() {
		// Goes to the parent activity declared for this one and finishes this screen.
		NavUtils.navigateUpFromSameTask(this);
		return super.onNavigateUp();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only list preferences get a new summary; downloads_top passes through and is still saved
		// because true is returned. The index comes from newValue, because the stored value has
		// not been updated yet when this runs.
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Re-runs the export only when the PermissionUtil check returns true for this result.
		if (PermissionUtil.onWriteExternalStorageActivityRequestPermissionsResult(requestCode, grantResults)) {
			exportSubscriptionsToOpml();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {

		// These three keys change which playlists and tabs appear, so listeners get one shared
		// event for all of them.
		if ("show_navigation_tabs".equals(key)
				|| "classic_mode".equals(key)
				|| "playlist_streams".equals(key)) {
			EventBus.getDefault().post(new Events.PlaylistsAndTabsSettingChanged());
		}

		if ("classic_mode".equals(key)) {
			// Clearing the secondary playlist runs on a new thread, off the main thread that
			// delivers this callback.
			new Thread(new Runnable() {

				@Override
				public void run() {
					CommonMethods.clearSecondaryPlaylist(getApplicationContext());
				}
			}).start();
		}

		if ("downloads_top".equals(key)) {
			EventBus.getDefault()
					.post(new Events.SettingReverseDownloadSortingChanged());
		}

		if ("short_time_since".equals(key)) {
			EventBus.getDefault().post(new Events.TimeFormatSettingChanged());
		}

		// key is null-checked before startsWith. Any key starting with "require_", such as
		// require_wifi_auto or require_power_auto, reschedules automatic refresh, as does
		// auto_refresh.
		if ("auto_refresh".equals(key) || (key != null && key.startsWith("require_"))) {
			Automatics.schedule(getApplicationContext());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so changes are handled only while the
		// screen is visible. The two calls must stay paired.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
