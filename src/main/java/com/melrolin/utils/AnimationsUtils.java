/*
 * Fades views out over 200 ms through the view's property animator.
 */
package com.melrolin.utils;

import android.view.View;

/**
 * Small view animations.
 */
public class AnimationsUtils {

    private static final long FADE_DURATION_MS = 200;

    /**
     * Fades the view out, then sets the given visibility (View.INVISIBLE or View.GONE).
     */
    public static void fadeOut(final View view, final int endVisibility) {
        // Cancelling first stops a running animation, such as an earlier fade, from finishing
        // later and overriding this one.
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(() -> {
            view.setVisibility(endVisibility);
            view.setAlpha(1f);
        });
    }
}
