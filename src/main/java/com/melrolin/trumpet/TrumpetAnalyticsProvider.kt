/*
 * Passes trumpet analytics on to the app. API errors are recorded as Crashlytics exceptions, but
 * only when performance consent is given. Events are forwarded unchanged to AnalyticsHelper.
 */
package com.melrolin.trumpet

import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.utils.IvoryHelper

import trumpetanalytics.AnalyticsProvider

object TrumpetAnalyticsProvider : AnalyticsProvider {
    override fun trackTrumpetApiError(errorMessage: String) {
        if (IvoryHelper.hasPerformanceConsent) {
            FirebaseCrashlytics.getInstance().recordException(Exception(errorMessage))
        }
    }

    override fun trackTrumpetEvent(event: String, params: Bundle) {
        AnalyticsHelper.logEvent(event, params)
    }
}
