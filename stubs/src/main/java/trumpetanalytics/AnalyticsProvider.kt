// Stand-in for the maker's Trumpet SDK analytics interface (not served): the members TrumpetAnalyticsProvider
// implements.
package trumpetanalytics

import android.os.Bundle

interface AnalyticsProvider {
    fun trackTrumpetApiError(errorMessage: String)
    fun trackTrumpetEvent(event: String, params: Bundle)
}
