package com.melrolin.themes

import android.app.Activity
import android.app.Dialog

import j.f_2

object ThemesPickerHelper {
    @JvmStatic fun showThemePicker(activity: Activity) {
        val builder = f_2.d(activity)
        val themePickerView = ThemePickerView(activity)
        builder.h(themePickerView, false)
        val dialog: Dialog = builder.a()
        // The listener captures this dialog, so closing from inside the view dismisses it.
        themePickerView.setCloseListener { dialog.dismiss() }
        dialog.show()
    }
}
