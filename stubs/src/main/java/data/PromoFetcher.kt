// Stand-in for the maker's Trumpet SDK promo fetch (not served): no promo server exists, so no promo is
// fetched; subscribers never get promos. The result is stored in PromoCache.
package data

import android.content.Context
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.Promo

object PromoFetcher {
    fun fetch(context: Context, app: App, environment: Environment): List<Promo> {
        val promos = emptyList<Promo>()
        PromoCache.promos = promos
        return promos
    }
}
