/*
 * Holds one bold sans-serif typeface for the whole process.
 */
package com.melrolin.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Cached typefaces. The app ships no font files: Roboto bold is the system sans-serif in bold,
 * which is Roboto on Android.
 */
public class Typefaces {

    private static Typeface sRobotoBold;

    /**
     * Synchronized, so the typeface is created once on the first call and the same object is
     * returned from then on.
     */
    public static synchronized Typeface getRobotoBold(Context context) {
        if (sRobotoBold == null) {
            sRobotoBold = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return sRobotoBold;
    }
}
