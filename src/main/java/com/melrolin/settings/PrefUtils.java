/*
 * Gives the rest of the app one static entry point to its settings and counters, all kept in the
 * SharedPreferences that App.getSharedPreferences returns. Most methods pass straight through to
 * Preferences with the same arguments, so their keys and defaults are decided there. The rest read
 * and write keys of their own here, in the same store. Writes go through apply, so a later read
 * sees the new value at once while the disk write finishes in the background. String sets are
 * copied on the way in, and the list and permission readers also copy on the way out, so those
 * callers never hold the set the store keeps.
 */
package com.melrolin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.melrolin.App;
import com.melrolin.Automatics;
import com.melrolin.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static access to the settings and counters. The accessors that Preferences already holds are
 * passed on to it (same keys and defaults); the others live here, in the same store.
 */
public class PrefUtils {

	/**
	 * Each key string equals its constant's name. Renaming a string would orphan values already
	 * stored under the old one, and since the store is shared with Preferences, these keys have to
	 * stay distinct from the ones it uses.
	 */
	private static final String KEY_FLAG_UPGRADE_SCREEN_CLOSED = "KEY_FLAG_UPGRADE_SCREEN_CLOSED";
	private static final String KEY_UPGRADE_SCREEN_DISPLAY_COUNT = "KEY_UPGRADE_SCREEN_DISPLAY_COUNT";
	private static final String KEY_OWNED_PURCHASES = "KEY_OWNED_PURCHASES";
	private static final String KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED = "KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED";
	private static final String KEY_FEEDS_BLACKLIST_HASHCODE = "KEY_FEEDS_BLACKLIST_HASHCODE";
	private static final String KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION = "KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION";
	private static final String KEY_PERMANENTLY_DENIED_PERMISSIONS = "KEY_PERMANENTLY_DENIED_PERMISSIONS";
	private static final String KEY_RATE_APP_CONFIRMED_IN_PRE_PROMPT = "KEY_RATE_APP_CONFIRMED_IN_PRE_PROMPT";

	/**
	 * Each accessor asks for the store afresh through App.getSharedPreferences, so nothing is
	 * cached in this class.
	 */
	private static SharedPreferences prefs(Context context) {
		return App.getSharedPreferences(context);
	}

	/**
	 * From here on, each one-line method forwards to the Preferences method of the same name. Its
	 * key, default and nullability come from there, including whether a boxed Boolean result can
	 * be null.
	 */
	public static boolean actAsFwdRew(Context context) { return Preferences.actAsFwdRew(context); }

	public static Boolean alwaysShowPlayerInPlaylist(Context context) { return Preferences.alwaysShowPlayerInPlaylist(context); }

	@NonNull
	public static String getAppLanguage(@NonNull Context context) { return Preferences.getAppLanguage(context); }

	public static void setAppLanguage(@NonNull Context context, @NonNull String language) { Preferences.setAppLanguage(context, language); }

	public static int getAppLaunchesCount(@NonNull Context context) { return Preferences.getAppLaunchesCount(context); }

	public static void setAppLaunchesCount(@NonNull Context context, int count) { Preferences.setAppLaunchesCount(context, count); }

	/**
	 * Returns a style resource id. The dialog flag is passed on unchanged, so how it changes the
	 * result is decided in Preferences.
	 */
	@StyleRes
	public static int getAppTheme(@NonNull Context context, boolean dialog) { return Preferences.getAppTheme(context, dialog); }

	public static void setAppTheme(@NonNull Context context, @NonNull String theme) { Preferences.setAppTheme(context, theme); }

	public static boolean getAudioFocusMisbehave(Context context) { return Preferences.getAudioFocusMisbehave(context); }

	public static Boolean getAutoDownload(Context context) { return Preferences.getAutoDownload(context); }

	public static String getBaseDirForDownloads(Context context) { return Preferences.getBaseDirForDownloads(context); }

	/**
	 * @param dir the new base folder, or null to go back to the default location
	 */
	public static void setBaseDirForDownloads(Context context, @Nullable String dir) {
		// A null dir removes the "basedir" key instead of storing null, so a later read finds no
		// value at all. This setter writes the key directly, while the getter above reads through
		// Preferences, so this key name has to match the one read there.
		if (dir == null)
			prefs(context).edit().remove("basedir").apply();
		else
			prefs(context).edit().putString("basedir", dir).apply();
	}

	public static Boolean getClassicMode(Context context) { return Preferences.getClassicMode(context); }

	public static Boolean getContinuousPlay(Context context) { return Preferences.getContinuousPlay(context); }

	public static boolean getDeleteWhenListened(Context context) { return Preferences.getDeleteWhenListened(context); }

	public static boolean getDisablePeripherals(Context context) { return Preferences.getDisablePeripherals(context); }

	public static int getDownloadsCountSinceAppInstall(@NonNull Context context) { return Preferences.getDownloadsCountSinceAppInstall(context); }

	public static void setDownloadsCountSinceAppInstall(@NonNull Context context, int count) { Preferences.setDownloadsCountSinceAppInstall(context, count); }

	public static Boolean getDownloadsTop(Context context) { return Preferences.getDownloadsTop(context); }

	public static int getFwdSkipAmount(Context context) { return Preferences.getFwdSkipAmount(context); }

	public static int getRwdSkipAmount(Context context) { return Preferences.getRwdSkipAmount(context); }

	public static long getLastAppCrashTimestamp(@NonNull Context context) { return Preferences.getLastAppCrashTimestamp(context); }

	public static Boolean getNotifications(Context context) { return Preferences.getNotifications(context); }

	public static int getPremiumPromoAfterAppOpenDisplayCount(@NonNull Context context) { return Preferences.getPremiumPromoAfterAppOpenDisplayCount(context); }

	public static void setPremiumPromoAfterAppOpenDisplayCount(@NonNull Context context, int count) { Preferences.setPremiumPromoAfterAppOpenDisplayCount(context, count); }

	public static long getPremiumPromoAfterAppOpenDisplayTimestamp(@NonNull Context context) { return Preferences.getPremiumPromoAfterAppOpenDisplayTimestamp(context); }

	public static void setPremiumPromoAfterAppOpenDisplayTimestamp(@NonNull Context context, long time) { Preferences.setPremiumPromoAfterAppOpenDisplayTimestamp(context, time); }

	public static void setPremiumSubscriptionMonthlyPriceText(@NonNull Context context, @NonNull String text) { Preferences.setPremiumSubscriptionMonthlyPriceText(context, text); }

	public static void setPremiumSubscriptionYearlyPriceText(@NonNull Context context, @NonNull String text) { Preferences.setPremiumSubscriptionYearlyPriceText(context, text); }

	public static int getRatePromptAddToStreamPlaylistDisplayCount(@NonNull Context context) { return Preferences.getRatePromptAddToStreamPlaylistDisplayCount(context); }

	public static void setRatePromptAddToStreamPlaylistDisplayCount(@NonNull Context context, int count) { Preferences.setRatePromptAddToStreamPlaylistDisplayCount(context, count); }

	public static int getRatePromptEpisodeDownloadedDisplayCount(@NonNull Context context) { return Preferences.getRatePromptEpisodeDownloadedDisplayCount(context); }

	public static void setRatePromptEpisodeDownloadedDisplayCount(@NonNull Context context, int count) { Preferences.setRatePromptEpisodeDownloadedDisplayCount(context, count); }

	public static int getRatePromptPlaybackStartedDisplayCount(@NonNull Context context) { return Preferences.getRatePromptPlaybackStartedDisplayCount(context); }

	public static void setRatePromptPlaybackStartedDisplayCount(@NonNull Context context, int count) { Preferences.setRatePromptPlaybackStartedDisplayCount(context, count); }

	public static int getRatePromptSubscribedToSeriesDisplayCount(@NonNull Context context) { return Preferences.getRatePromptSubscribedToSeriesDisplayCount(context); }

	public static void setRatePromptSubscribedToSeriesDisplayCount(@NonNull Context context, int count) { Preferences.setRatePromptSubscribedToSeriesDisplayCount(context, count); }

	public static long getRatePromptDisplayTimestamp(@NonNull Context context) { return Preferences.getRatePromptDisplayTimestamp(context); }

	public static void setRatePromptDisplayTimestamp(@NonNull Context context, long time) { Preferences.setRatePromptDisplayTimestamp(context, time); }

	/**
	 * Stored under a key of this class, and this class defines only the setter for it.
	 */
	public static void setRateAppConfirmedInPrePrompt(@NonNull Context context, boolean confirmed) {
		prefs(context).edit().putBoolean(KEY_RATE_APP_CONFIRMED_IN_PRE_PROMPT, confirmed).apply();
	}

	public static Automatics.interval getRefreshInterval(Context context) { return Preferences.getRefreshInterval(context); }

	public static Boolean getRefreshOnLaunch(Context context) { return Preferences.getRefreshOnLaunch(context); }

	public static Boolean getRequireBatteryAuto(Context context) { return Preferences.getRequireBatteryAuto(context); }

	public static Boolean getRequirePowerAuto(Context context) { return Preferences.getRequirePowerAuto(context); }

	public static Boolean getRequireWifiAlways(Context context) { return Preferences.getRequireWifiAlways(context); }

	public static Boolean getRequireWifiAuto(Context context) { return Preferences.getRequireWifiAuto(context); }

	public static boolean getResumeAfterPlugin(Context context) { return Preferences.getResumeAfterPlugin(context); }

	public static Boolean getShowSpaceLeft(Context context) { return Preferences.getShowSpaceLeft(context); }

	public static Uri getSound(Context context) { return Preferences.getSound(context); }

	public static boolean isMelrolinProInstalled(@NonNull Context context) { return Preferences.isMelrolinProInstalled(context); }

	public static void setIsMelrolinProInstalled(@NonNull Context context, boolean installed) { Preferences.setIsMelrolinProInstalled(context, installed); }

	public static boolean isPremiumUser(@NonNull Context context) { return Preferences.isPremiumUser(context); }

	public static void setIsPremiumUser(@NonNull Context context, boolean premium) { Preferences.setIsPremiumUser(context, premium); }

	public static Boolean playlistStreamsEnabled(Context context) { return Preferences.playlistStreamsEnabled(context); }

	public static Boolean shortTimeSince(Context context) { return Preferences.shortTimeSince(context); }

	public static Boolean showNavigationTabs(Context context) { return Preferences.showNavigationTabs(context); }

	/**
	 * Defaults to false, so a store without the key reads as the upgrade screen never having been
	 * closed.
	 */
	public static boolean getFlagUpgradeScreenClosed(@NonNull Context context) {
		return prefs(context).getBoolean(KEY_FLAG_UPGRADE_SCREEN_CLOSED, false);
	}

	public static void setFlagUpgradeScreenClosed(@NonNull Context context, boolean closed) {
		prefs(context).edit().putBoolean(KEY_FLAG_UPGRADE_SCREEN_CLOSED, closed).apply();
	}

	/**
	 * Starts at 0 when nothing is stored. The setter overwrites rather than adds, so counting
	 * means reading, adding one and writing the sum back.
	 */
	public static int getUpgradeScreenDisplayCount(@NonNull Context context) {
		return prefs(context).getInt(KEY_UPGRADE_SCREEN_DISPLAY_COUNT, 0);
	}

	public static void setUpgradeScreenDisplayCount(@NonNull Context context, int count) {
		prefs(context).edit().putInt(KEY_UPGRADE_SCREEN_DISPLAY_COUNT, count).apply();
	}

	@NonNull
	public static List<String> getOwnedPurchasesAsList(@NonNull Context context) {
		// getStringSet returns the store's own set, which must not be modified. Copying it into a
		// new ArrayList gives the caller a list it may change, in no fixed order. When nothing is
		// stored, the list is empty.
		return new ArrayList<>(prefs(context).getStringSet(KEY_OWNED_PURCHASES, new HashSet<>()));
	}

	/**
	 * @param purchases the owned product ids, or null to clear them
	 */
	public static void setOwnedPurchases(@NonNull Context context, @Nullable Set<String> purchases) {
		// Goes through putStringSetOrRemove, so null clears the key and a non-null set is copied
		// before storing.
		putStringSetOrRemove(context, KEY_OWNED_PURCHASES, purchases);
	}

	@Nullable
	public static Set<String> getBlacklistedFeedsToBeRemoved(@NonNull Context context) {
		// Unlike the other set readers, this returns the stored set itself, and null when the key
		// is absent. Callers must treat it as read-only and handle null. Null and an empty set are
		// two different states here.
		return prefs(context).getStringSet(KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED, null);
	}

	public static void setBlacklistedFeedsToBeRemoved(@NonNull Context context, @Nullable Set<String> feeds) {
		putStringSetOrRemove(context, KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED, feeds);
	}

	public static int getFeedsBlacklistHashcode(@NonNull Context context) {
		// 0 is both the default and a possible hash value, so a stored 0 cannot be told apart from
		// nothing stored.
		return prefs(context).getInt(KEY_FEEDS_BLACKLIST_HASHCODE, 0);
	}

	public static void setFeedsBlacklistHashcode(@NonNull Context context, int hashcode) {
		prefs(context).edit().putInt(KEY_FEEDS_BLACKLIST_HASHCODE, hashcode).apply();
	}

	public static long getNextNotificationPermissionRequestAppSession(@NonNull Context context) {
		// 0L when nothing is stored, so a first read yields a value below any positive session
		// number.
		return prefs(context).getLong(KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION, 0L);
	}

	public static void setNextNotificationPermissionRequestAppSession(@NonNull Context context, long session) {
		prefs(context).edit().putLong(KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION, session).apply();
	}

	@NonNull
	public static Set<String> getPermanentlyDeniedPermissions(@NonNull Context context) {
		// Always returns a fresh HashSet copy, never the stored one, so
		// addPermanentlyDeniedPermission can add to it freely. The empty default is also a new set
		// on each call.
		return new HashSet<>(prefs(context).getStringSet(KEY_PERMANENTLY_DENIED_PERMISSIONS, new HashSet<>()));
	}

	public static void addPermanentlyDeniedPermission(@NonNull Context context, @NonNull List<String> permissions) {
		// The steps are read, merge, write. The list is merged into the copy from
		// getPermanentlyDeniedPermissions, and duplicates collapse because it is a set: stored {A}
		// plus [A, B] writes {A, B}. Putting a new set object, rather than the instance
		// getStringSet returned, is what makes the store record the change.
		Set<String> all = getPermanentlyDeniedPermissions(context);
		all.addAll(permissions);
		prefs(context).edit().putStringSet(KEY_PERMANENTLY_DENIED_PERMISSIONS, all).apply();
	}

	private static void putStringSetOrRemove(Context context, String key, @Nullable Set<String> values) {
		// Null removes the key. Otherwise a copy is stored, so later changes the caller makes to
		// its own set do not reach the value in the store.
		if (values == null)
			prefs(context).edit().remove(key).apply();
		else
			prefs(context).edit().putStringSet(key, new HashSet<>(values)).apply();
	}
}
