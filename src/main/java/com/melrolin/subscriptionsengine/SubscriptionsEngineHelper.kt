/*
 * Connects the app to the subscriptions engine: it reports user actions and foreground/background
 * changes to the engine, configures it from remote config and billing subscription ids, and relays
 * the analytics events the engine builds to the app's analytics logger. Configuration needs two
 * steps. It is set up at once with the current remote values, then updated after a pending remote
 * fetch completes. Showing the upgrade prompt waits until the engine reports that it has
 * initialized.
 */
package com.melrolin.subscriptionsengine

import android.content.Context
import android.os.Bundle

import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.billing.BillingConstants
import com.melrolin.config.RemoteConfig
import com.melrolin.premium.MembershipUtils
import com.melrolin.premium.PremiumHelper

import app.analytics2.EventFactory
import subscriptions.SubscriptionIds
import subscriptions.SubscriptionsEngine
import app.analytics2.UpgradePlan

object SubscriptionsEngineHelper {
    private enum class UserAction(val action: String) {
        PLAY("play");
    }

    @JvmStatic fun actionPlay() {
        addUserActionEvent(UserAction.PLAY.action)
    }

    private fun addUserActionEvent(action: String) {
        SubscriptionsEngine.subscribeTo().track(EventFactory.userActionEvent(action))
    }

    @JvmStatic fun appEntersBackground() {
        SubscriptionsEngine.subscribeTo().track(EventFactory.inactiveEvent())
    }

    @JvmStatic fun appEntersForeground() {
        SubscriptionsEngine.subscribeTo().track(EventFactory.activeEvent())
    }

    /**
     * Converts engine event params into a Bundle of strings. A null map gives an empty Bundle, and
     * null values are stored as null entries.
     */
    private fun eventParamsMapToBundle(paramsMap: Map<String, String?>?): Bundle {
        val bundle = Bundle()
        paramsMap?.forEach { (key: String, value: String?) ->
            bundle.putString(key, value)
        }
        return bundle
    }

    @JvmStatic fun getUpgradePlan(): UpgradePlan? = SubscriptionsEngine.subscribeTo().upgradePlan()

    @JvmStatic fun initialize(applicationContext: Context) {
        SubscriptionsEngine.start(applicationContext)
    }

    /**
     * Configures the engine with the current remote config right away, even if it has not been
     * fetched yet. If the fetch is still pending, a one-time listener pushes the fetched
     * configuration through update.
     */
    @JvmStatic fun initializeSubscriptionsEngine(context: Context) {
        SubscriptionsEngine.Configurator.configure(
                context, RemoteConfig.subscriptionsEngineConfiguration,
                SubscriptionIds(BillingConstants.getActiveYearlySubscriptionId(),
                        BillingConstants.getDiscountSubscriptionIds())
        )
        if (!RemoteConfig.isReady()) {
            // Re-apply the configuration once the remote config has been fetched
            RemoteConfig.addInitializationOneTimeListener(object : RemoteConfig.InitializationOneTimeListener {
                override fun fetchedAndActivated() {
                    SubscriptionsEngine.Configurator.update(context, RemoteConfig.subscriptionsEngineConfiguration)
                }
            })
        }
    }

    /**
     * Premium members get false at once, without waiting for the engine. Other users get their
     * answer only after the engine reports it has initialized.
     */
    @JvmStatic fun maybeShowUpgradePrompt(context: Context, onResult: (Boolean) -> Unit) {
        if (MembershipUtils.isPremiumMember(context)) {
            onResult(false)
        } else {
            SubscriptionsEngine.subscribeTo().whenInitialized(object : SubscriptionsEngine.InitializedListener {
                override fun onInitialized(success: Boolean) {
                    // Membership is checked again here because it can change while initialization
                    // is pending. The screen is shown only if initialization succeeded and an
                    // upgrade is available.
                    if (success && !MembershipUtils.isPremiumMember(context) && SubscriptionsEngine.subscribeTo().isUpgradeAvailable) {
                        PremiumHelper.showUpgradeScreen(context, true)
                        onResult(true)
                    } else {
                        onResult(false)
                    }
                }
            })
        }
    }

    @JvmStatic fun premiumPurchased(upgradePlan: UpgradePlan, isFreeTrial: Boolean) {
        // The engine can return several events for one purchase, and each is logged separately
        // under its own name and params.
        for (event in SubscriptionsEngine.Analytics.premiumPurchased(upgradePlan, isFreeTrial)) {
            AnalyticsHelper.logEvent(event.name, eventParamsMapToBundle(event.params))
        }
    }

    @JvmStatic fun upgradeScreenDisplayed(upgradePlan: UpgradePlan, isFreeTrial: Boolean) {
        // The engine records that the upgrade plan was seen before the screen's analytics events
        // are logged.
        SubscriptionsEngine.subscribeTo().track(EventFactory.sawUpgradeEvent(upgradePlan))
        for (event in SubscriptionsEngine.Analytics.upgradeScreen(upgradePlan, isFreeTrial)) {
            AnalyticsHelper.logEvent(event.name, eventParamsMapToBundle(event.params))
        }
    }

    fun forceSwitchToNextDiscount() {
        SubscriptionsEngine.subscribeTo().forceSwitchToNextDiscount()
    }
}
