// Stand-in for the maker's Trumpet SDK debug settings screen (not served): nothing to set without a promo server.
package util

import android.content.Context
import android.util.Log

object SettingsScreen {
    fun show(context: Context) {
        Log.d("Trumpet", "settings screen: no promo server in this build")
    }
}
