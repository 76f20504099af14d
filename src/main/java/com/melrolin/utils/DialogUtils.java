/*
 * Wraps DialogFragment.show so that a dialog requested too late is dropped quietly instead of
 * crashing.
 */
package com.melrolin.utils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shows dialog fragments without crashing when the activity is finishing or has saved its state.
 */
public class DialogUtils {

    public static void showDialog(DialogFragment dialog, String tag, FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Committing a fragment transaction after the state is saved throws IllegalStateException,
        // so the dialog is skipped instead.
        if (fm.isStateSaved()) {
            return;
        }
        dialog.show(fm, tag);
    }
}
