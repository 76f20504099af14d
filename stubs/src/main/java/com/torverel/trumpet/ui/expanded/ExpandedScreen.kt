// Stand-in for the maker's Trumpet SDK screen (not served): shows one promo. Promos never load here (no promo
// server), so this is reached only with a cached promo; it opens the promo's link.
package com.torverel.trumpet.ui.expanded

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.torverel.trumpet.model.Promo
import source.PromoSource

object ExpandedScreen {
    object Launcher {
        fun show(activity: FragmentActivity, promo: Promo, source: PromoSource, origin: String) {
            val url = promo.ctaButton?.androidAction?.url ?: return
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
