/*
 * Collects values shared across the app: store links built from a package id, support and legal
 * contacts, a click debounce time and job ids.
 */
package com.melrolin.utils;

import com.melrolin.App;

public class Constants {
    /**
     * App.PRO_VERSION picks the id once, when the class is loaded, and both store links below
     * append it.
     */
    public static final String STORE_APP_ID = App.PRO_VERSION ? "com.melrolin" : "ait.podka";
    public static final String MARKET_URI = "market://details?id=" + STORE_APP_ID;
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=" + STORE_APP_ID;
    public static final String SUPPORT_EMAIL = "contact@vendor.example";
    public static final String PRIVACY_POLICY_URL = "https://vendor.example/privacy";
    public static final String TERMS_OF_SERVICE_URL = "https://vendor.example/terms-of-service";

    // Minimum time that has to elapse for a click to be accepted, in milliseconds.
    public static final long CLICK_MIN_TIME_ELAPSED_MS = 1_000;

    /**
     * An inner class used only to group job ids under Constants.JobIDs.
     */
    public class JobIDs {
        public static final int MAINTENANCE_SERVICE_JOB_ID = 1;
    }
}
