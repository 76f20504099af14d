/*
 * Stand-in for material-dialogs 0.9.6.0 (not runnable here: the library needs the pre-AndroidX support libraries and
 * me.zhanghai.android.materialprogressbar, which is not served). Only the members the app calls, same names.
 */
package com.afollestad.materialdialogs;

/**
 * The dialog button a callback is for.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
