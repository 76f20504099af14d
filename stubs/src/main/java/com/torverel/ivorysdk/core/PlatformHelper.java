// Stand-in for the maker's Ivory SDK PlatformHelper (com.torverel.ivorysdk, not served): only GetActivity, which
// gives the activity last resumed in the app (tracked by the app's IvoryHelper through SetActivity).
package com.torverel.ivorysdk.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class PlatformHelper {
    public static final PlatformHelper Instance = new PlatformHelper();

    private WeakReference<Activity> current = new WeakReference<>(null);

    public void SetActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public Activity GetActivity() {
        return current.get();
    }
}
