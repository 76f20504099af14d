/*
 * Adds FLAG_IMMUTABLE to the caller's flags on API 23 and later, and leaves them unchanged below
 * that.
 */
package compat;

import android.app.PendingIntent;
import android.os.Build;

/**
 * PendingIntent flags for the running platform: from API 23 on, FLAG_IMMUTABLE is added (required
 * from API 31).
 */
public class PendingIntentFlags {

    public static int adjust(int flags) {
        // The receiver of such a pending intent can't fill in its intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return flags | PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }
}
