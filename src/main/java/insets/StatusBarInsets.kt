/*
 * onHeight may be called several times, so callers must accept repeated values.
 */
package insets

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Reports the status bar height in pixels to screens drawn under a translucent status bar: once
 * at once from the system dimension, then again whenever the view receives window insets.
 */
object StatusBarInsets {

    @JvmStatic
    fun onStatusBarHeight(context: Context, view: View?, onHeight: (Int) -> Unit) {
        // Looks up the platform's own dimension by name. 0 means it doesn't exist, and the early
        // report is skipped.
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId != 0) {
            onHeight(context.resources.getDimensionPixelSize(resId))
        }
        if (view == null) {
            return
        }
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // A zero inset, as when the status bar is hidden, is ignored, so the last reported
            // height stays.
            if (top > 0) {
                onHeight(top)
                v.requestLayout()
            }
            // The insets are returned unconsumed, so the view's children still receive them.
            insets
        }
        // Asks for a new insets pass, so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(view)
    }
}
