// Stand-in for the maker's Trumpet SDK newsfeed (not served): no promo server, so there is no feed to show.
package com.torverel.trumpet.ui.newsfeed

import android.util.Log
import androidx.fragment.app.FragmentActivity

object NewsfeedScreen {
    object Launcher {
        fun show(activity: FragmentActivity, origin: String) {
            Log.d("Trumpet", "newsfeed requested from $origin: no promos")
        }
    }
}
