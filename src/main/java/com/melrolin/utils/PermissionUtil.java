/*
 * Static helpers that check and request Android runtime permissions for notifications and external
 * storage, and remember which permissions the user has refused for good.
 * checkNotificationsPermission decides whether to show the notification prompt, limiting how often
 * it appears by the app's launch count stored through PrefUtils. The activity's permission
 * callback should forward to onRequestPermissionsResult, which records denials that have no
 * rationale. somePermissionPermanentlyDenied later reads those records to skip the prompt. Each
 * request method and its matching result check share one of the request codes below.
 */
package com.melrolin.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.melrolin.analytics.AnalyticsHelper;
import com.melrolin.settings.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Build.VERSION.SDK_INT;

/**
 * Allows developers to easily handle runtime permissions.
 */
public class PermissionUtil {

    /**
     * True on Android 6.0 (API 23) and later, where permissions are granted at runtime; below it
     * the storage checks report the permission as held.
     */
    public static final boolean API_23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Request codes passed to requestPermissions and compared again in the result handlers, so
     * each must stay distinct.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST = 0;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;
    private static final int POST_NOTIFICATIONS_REQUEST = 2;

    /**
     * When callback is true the prompt is shown whenever the permission is missing, with no launch
     * throttling. requestPermissions is only reached on Android 13+, because
     * hasNotificationsPermission returns true below it.
     */
    @SuppressLint("InlinedApi")
    public static void checkNotificationsPermission(@NonNull Activity appCompatActivity, boolean callback) {
        if (hasNotificationsPermission(appCompatActivity)) return;
        boolean shouldRequest = true;
        if (!callback) {
            // Throttle example: launchCount 10 with nextSession 12 returns here; at launch 12 the
            // prompt shows and the next one is allowed at 17.
            final long launchCount = Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount);
            final long nextSession = PrefUtils.getNextNotificationPermissionRequestAppSession(appCompatActivity);
            if (launchCount < nextSession) {
                return;
            }
            // The prompt is skipped only when the system offers no rationale and a permanent
            // denial was recorded earlier. A fresh install with nothing recorded still gets the
            // prompt.
            shouldRequest = shouldShowRationale(appCompatActivity, Manifest.permission.POST_NOTIFICATIONS)
                    || !somePermissionPermanentlyDenied(appCompatActivity, Manifest.permission.POST_NOTIFICATIONS);
            if (shouldRequest) {
                // The next allowed session only moves forward when a prompt is actually shown, so
                // a skipped launch is checked again on the next one.
                PrefUtils.setNextNotificationPermissionRequestAppSession(appCompatActivity, launchCount + 5); // next request in 5 launches.
            }
        }
        if (shouldRequest) {
            AnalyticsHelper.notificationsPermissionPromptDisplayed();
            appCompatActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQUEST);
        }
    }

    /**
     * Below Android 13 notifications need no runtime grant, so they count as allowed.
     */
    public static boolean hasNotificationsPermission(@NonNull final Context context) {
        if (SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadExternalStoragePermission(final Context context) {
        if (!API_23) return true;
        // On API 23+ a null context reports the permission as missing instead of failing.
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermission(final Context context) {
        // The manifest asks for it only up to Android 9 (maxSdkVersion 28): later versions never grant it, and
        // the public Download folder takes the app's own files without it (Android 11+).
        if (!API_23 || SDK_INT > Build.VERSION_CODES.P) return true;
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }

    /**
     * True only for the read-storage request code with exactly one granted result; an empty result
     * array, as from an interrupted request, gives false.
     */
    public static boolean onReadExternalStorageActivityRequestPermissionsResult(
            final int requestCode, final int[] grantResults
    ) {
        return requestCode == READ_EXTERNAL_STORAGE_REQUEST && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Updates permissions preferences to allow quick decision of permanent denial.
     */
    public static void onRequestPermissionsResult(
            @NonNull final Activity activity,
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults
    ) {

        // Before API 23 there are no runtime denials to record.
        if (!API_23) return;

        // group the requested permissions by their grant result
        final Map<Integer, List<String>> grants = new HashMap<>();

        // Relies on permissions and grantResults having matching lengths, since index i is read
        // from both.
        for (int i = 0; i < grantResults.length; i++) {
            final int result = grantResults[i];
            final String permission = permissions[i];
            if (!grants.containsKey(result)) {
                grants.put(result, new ArrayList<>());
            }
            grants.get(result).add(permission);
        }

        final List<String> granted = grants.get(PackageManager.PERMISSION_GRANTED);
        final List<String> denied = grants.get(PackageManager.PERMISSION_DENIED);
        final List<String> permanentlyDenied = new ArrayList<>();

        if (denied != null) {
            for (final String permission : denied) {
                // A denial with no rationale to show is treated as "don't ask again", so it is
                // stored as permanent.
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    permanentlyDenied.add(permission);
                }
            }
        }

        if (!permanentlyDenied.isEmpty()) {
            // Stored for somePermissionPermanentlyDenied, which checkNotificationsPermission uses
            // to stop prompting.
            PrefUtils.addPermanentlyDeniedPermission(activity, permanentlyDenied);
        }

        // Reports the current grant state rather than grantResults, so an interrupted request
        // still logs an outcome.
        if (POST_NOTIFICATIONS_REQUEST == requestCode) {
            if (hasNotificationsPermission(activity)) {
                AnalyticsHelper.notificationsPermissionAllowed();
            } else {
                AnalyticsHelper.notificationsPermissionNotAllowed();
            }
        }
    }

    /**
     * Same rule as the read check: matching request code and exactly one granted result.
     */
    public static boolean onWriteExternalStorageActivityRequestPermissionsResult(
            final int requestCode, final int[] grantResults
    ) {
        return requestCode == WRITE_EXTERNAL_STORAGE_REQUEST && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestReadExternalStoragePermission(Fragment fragment) {
        // The result is delivered to this fragment's own onRequestPermissionsResult, not the
        // activity's.
        fragment.requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestWriteExternalStoragePermission(Activity activity) {
        activity.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST);
    }

    /**
     * Returns true if any permission should show a rationale.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private static boolean shouldShowRationale(@NonNull final Activity activity, @Size(min = 1) final String... permissions) {
        // Stops at the first permission that needs a rationale.
        for (final String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any permission was recorded as permanently denied.
     */
    private static boolean somePermissionPermanentlyDenied(@NonNull final Context context, @Size(min = 1) final String... permissions) {
        final Set<String> permDenied = PrefUtils.getPermanentlyDeniedPermissions(context);
        // A null or empty stored set means nothing was recorded, so the result is false.
        if (permDenied != null && !permDenied.isEmpty()) {
            for (final String permission : permissions) {
                if (permDenied.contains(permission)) {
                    return true;
                }
            }
        }
        return false;
    }
}
