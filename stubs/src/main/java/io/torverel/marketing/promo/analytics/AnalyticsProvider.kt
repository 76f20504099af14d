// Stand-in for the maker's marketing-promo module analytics interface (not served).
package io.torverel.marketing.promo.analytics

import android.os.Bundle

interface AnalyticsProvider {
    fun trackEvent(event: String, params: Bundle?)
}
