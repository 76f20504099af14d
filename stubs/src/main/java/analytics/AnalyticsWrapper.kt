// Stand-in for the maker's Trumpet SDK analytics wrapper (not served): sends promo taps and views to the app's
// analytics provider.
package analytics

import android.os.Bundle
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.Promo
import source.PromoSource
import trumpetanalytics.AnalyticsProvider

class AnalyticsWrapper(private val provider: AnalyticsProvider, private val app: App) {

    fun trackPromoTap(promo: Promo, source: PromoSource, placement: String) {
        provider.trackTrumpetEvent("trumpet_promo_tap", params(promo, source, placement))
    }

    fun trackPromoView(promo: Promo, source: PromoSource, placement: String, position: Int) {
        provider.trackTrumpetEvent("trumpet_promo_view", params(promo, source, placement).apply { putInt("position", position) })
    }

    private fun params(promo: Promo, source: PromoSource, placement: String) = Bundle().apply {
        putString("promo_id", promo.id)
        putString("source", source.name.lowercase())
        putString("placement", placement)
        putString("source_app", app.packageName)
    }
}
