// Stand-in for the maker's email-collection module (not served): its analytics listener.
package com.torverel.emailcollection.analytics

import android.os.Bundle

interface AnalyticsListener {
    fun trackEvent(event: String, params: Bundle?)
}
