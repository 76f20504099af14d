// Stand-in for the maker's marketing-promo module (io.torverel.marketing.promo, not served): only the called
// members. No promo server exists, so no promo or modal is ever due (should* answer false); purchases are
// reported to the analytics provider and to registered listeners as an Ivory event.
package io.torverel.marketing.promo

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.torverel.marketing.promo.analytics.AnalyticsProvider

object MM_MarketingPromo {

    interface EventsListener {
        fun emitIvoryEvent(event: String)
    }

    private var analyticsProvider: AnalyticsProvider? = null
    private val listeners = mutableListOf<EventsListener>()

    fun initialize(provider: AnalyticsProvider) {
        analyticsProvider = provider
    }

    fun shouldShowMarketingPromo(promoId: String): Boolean = false

    fun showMarketingPromo(activity: FragmentActivity, promoId: String, fromQueue: Boolean) {}

    fun shouldShowMarketingModal(promoId: String): Boolean = false

    fun showMarketingModal(activity: FragmentActivity, promoId: String) {}

    /** Returns true when a product id was reported. */
    fun productPurchased(productId: String?): Boolean {
        if (productId == null) return false
        analyticsProvider?.trackEvent("marketing_promo_product_purchased", Bundle().apply { putString("product_id", productId) })
        synchronized(listeners) { listeners.toList() }.forEach { it.emitIvoryEvent("marketing_promo_purchase") }
        return true
    }

    fun registerEventsListener(listener: EventsListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun unregisterEventsListener(listener: EventsListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }
}
