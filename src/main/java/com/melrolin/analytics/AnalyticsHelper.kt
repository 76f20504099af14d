/*
 * Forwards app events and the user's purchase status to the Ivory analytics helper, and reports
 * exceptions to Crashlytics. Each event method only fixes an event name, plus a source_app
 * parameter for the trumpet menu button, and sends it through logEvent.
 */
package com.melrolin.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.premium.MembershipUtils
import com.melrolin.utils.IvoryHelper

object AnalyticsHelper {
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Bundle? = null) {
        // A null bundle goes to the overload without parameters rather than being passed on as
        // null.
        params?.let {
            Ivory_Java.AnalyticsHelper.LogEvent(name, it);
        } ?: Ivory_Java.AnalyticsHelper.LogEvent(name)
    }

    @JvmStatic
    fun subscriptionScreenShown() {
        logEvent("sub_screen_shown")
    }

    @JvmStatic
    fun updateUserProperties(context: Context) {
        // Premium subscribers are tagged Subscriber and everyone else Free.
        val status = if (MembershipUtils.isPremiumSubscriber(context)) {
            Ivory_Java.PurchaseStatus.Subscriber
        } else {
            Ivory_Java.PurchaseStatus.Free
        }
        Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(status)
    }

    @JvmStatic
    fun menuTrumpetButtonClicked(context: Context) {
        val bundle = Bundle()
        bundle.putString("source_app", context.packageName)
        logEvent( "trumpet_side_menu_button", bundle)
    }

    @JvmStatic
    fun notificationsPermissionPromptDisplayed() {
        logEvent( "push_prompt")
    }

    @JvmStatic
    fun notificationsPermissionAllowed() {
        logEvent( "push_prompt_allow")
    }

    @JvmStatic
    fun notificationsPermissionNotAllowed() {
        logEvent( "push_prompt_not_enabled")
    }

    @JvmStatic
    fun exception(throwable: Throwable) {
        // Exceptions are recorded only when performance consent has been given; otherwise they are
        // dropped.
        if (IvoryHelper.hasPerformanceConsent) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
    }
}
