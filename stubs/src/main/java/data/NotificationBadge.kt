// Stand-in for the maker's Trumpet SDK badge state (not served): the badge is on while there are cached
// promos the user has not seen.
package data

import android.content.Context

object NotificationBadge {
    object State {
        @Volatile
        private var enabled = false

        fun isEnabled(context: Context): Boolean = enabled

        fun refresh(context: Context) {
            enabled = PromoCache.promos.isNotEmpty()
        }
    }
}
