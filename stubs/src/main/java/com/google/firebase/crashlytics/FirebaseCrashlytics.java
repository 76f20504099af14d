// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics pulls dependencies Maven Central
// does not serve): getInstance().recordException writes the non-fatal to the device log; no report is sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * This always returns the one instance; the real getInstance needs an initialized default
     * FirebaseApp and throws without one.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
