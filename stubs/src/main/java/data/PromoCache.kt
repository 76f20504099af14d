// Stand-in for the maker's Trumpet SDK promo cache (not served): the promos last fetched.
package data

import com.torverel.trumpet.model.Promo

object PromoCache {
    @Volatile
    var promos: List<Promo> = emptyList()
}
