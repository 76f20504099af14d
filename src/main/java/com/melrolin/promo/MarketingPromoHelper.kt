/*
 * Connects the Ivory in-app message module to MM_MarketingPromo. initialize routes promo analytics
 * to AnalyticsHelper and starts the module with the user's subscription status. It passes two
 * callbacks that both hop onto the main thread: one tells the registered queue-completed listeners
 * that the queue has finished, and the other decides for each message whether to show a promo,
 * show a modal, or re-emit its event. premiumStatusChanged keeps the module's view of subscription
 * status current afterwards. The listener and purchase methods pass straight through to
 * MM_MarketingPromo, except for the local queue-completed list.
 */
package com.melrolin.promo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper
import com.melrolin.analytics.AnalyticsHelper
import io.torverel.marketing.promo.MM_MarketingPromo
import io.torverel.marketing.promo.analytics.AnalyticsProvider

object MarketingPromoHelper {

    /**
     * Created lazily on first use. Every callback from StartModuleProcess is posted through it, so
     * listener iteration and promo display run on the main looper.
     */
    private val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Callbacks run on the main thread in registration order, over a copy of the list, so a
     * callback may register or unregister listeners. A listener registered twice is called twice,
     * and each unregister removes one entry.
     */
    private var onMarketingPromoQueueCompletedCallbacks: MutableList<MarketingPromoQueueCompletedCallback> = mutableListOf()

    /**
     * Becomes true only after a promo or modal was handed an activity, and nothing here resets it
     * to false.
     */
    var promoDisplayed: Boolean = false
        private set

    private fun getIvorySubscriptionStatus(isSubscriber: Boolean): Ivory_Java.SubscriptionStatus =
            if (isSubscriber) Ivory_Java.SubscriptionStatus.Subscriber else Ivory_Java.SubscriptionStatus.NonSubscriber

    fun initialize(isSubscriber: Boolean) {
        MM_MarketingPromo.initialize(object : AnalyticsProvider {
            override fun trackEvent(event: String, params: Bundle?) {
                AnalyticsHelper.logEvent(event, params)
            }
        })
        Ivory_Java.Instance.InAppMessages.StartModuleProcess(getIvorySubscriptionStatus(isSubscriber), null,
                { mainThread.post { if (onMarketingPromoQueueCompletedCallbacks.isNotEmpty()) onMarketingPromoQueueCompletedCallbacks.toList().forEach { it.onCompleted() } } },
                { promoId, eventName ->
                    mainThread.post {
                        // A promo is preferred over a modal for the same id. When the current
                        // activity is null or not a FragmentActivity, nothing is shown,
                        // promoDisplayed is left unchanged and the event is not emitted either.
                        // Only a message that is neither a promo nor a modal reaches Emit.
                        if (MM_MarketingPromo.shouldShowMarketingPromo(promoId)) {
                            val activity = PlatformHelper.Instance.GetActivity()
                            (activity as? FragmentActivity)?.let {
                                MM_MarketingPromo.showMarketingPromo(it, promoId, true)
                                promoDisplayed = true
                            }
                        } else if (MM_MarketingPromo.shouldShowMarketingModal(promoId)) {
                            val activity = PlatformHelper.Instance.GetActivity()
                            (activity as? FragmentActivity)?.let {
                                MM_MarketingPromo.showMarketingModal(it, promoId)
                                promoDisplayed = true
                            }
                        } else {
                            Ivory_Java.Instance.Events.Emit(eventName)
                        }
                    }
                }, "");
    }

    /**
     * Only updates the user profile; the callbacks passed at initialize stay as they were.
     */
    fun premiumStatusChanged(isSubscriber: Boolean) {
        Ivory_Java.Instance.UserProfile.SetAppSubscriptionStatus(getIvorySubscriptionStatus(isSubscriber))
    }

    fun productPurchased(productId: String?) = MM_MarketingPromo.productPurchased(productId)

    fun registerListener(listener: MM_MarketingPromo.EventsListener) = MM_MarketingPromo.registerEventsListener(listener)

    fun registerPromoQueueCompletedListener(listener: MarketingPromoQueueCompletedCallback?) {
        if (listener == null) return

        onMarketingPromoQueueCompletedCallbacks.add(listener)
    }

    fun unregisterListener(listener: MM_MarketingPromo.EventsListener) = MM_MarketingPromo.unregisterEventsListener(listener)

    fun unregisterPromoQueueCompletedListener(listener: MarketingPromoQueueCompletedCallback?) {
        if (listener == null) return

        onMarketingPromoQueueCompletedCallbacks.remove(listener)
    }

    interface MarketingPromoQueueCompletedCallback {
        fun onCompleted()
    }
}
