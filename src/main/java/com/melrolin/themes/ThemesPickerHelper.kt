/*
 * Shows the theme picker view inside a Material dialog. The view's close listener is attached
 * after the dialog is built, because dismissing needs that dialog instance.
 */
package com.melrolin.themes

import android.app.Activity
import android.app.Dialog

import com.afollestad.materialdialogs.MaterialDialog

object ThemesPickerHelper {
    @JvmStatic fun showThemePicker(activity: Activity) {
        val builder = MaterialDialog.Builder(activity)
        val themePickerView = ThemePickerView(activity)
        builder.customView(themePickerView, false)
        val dialog: Dialog = builder.build()
        themePickerView.setCloseListener { dialog.dismiss() }
        dialog.show()
    }
}
