/*
 * Shows the upgrade offer for the current plan and turns the user's choice into a purchase.
 * onCreate picks the discount or standard view, builds the presenter around the plan and the view,
 * and wires up the view's buttons. BillingActivity then calls back with product details and owned
 * purchases, which are passed to the view and the presenter. The screen closes itself when the
 * presenter answers true for the owned purchases.
 */
package com.melrolin.premium

import android.os.Bundle
import app.analytics2.UpgradePlan
import com.android.billingclient.api.ProductDetails
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.billing.BillingActivity
import com.melrolin.billing.BillingConstants
import com.melrolin.settings.PrefUtils
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper

/**
 * The upgrade screen: the plans of the current upgrade plan (or its discounted product), bought
 * through BillingActivity's purchase flow.
 */
class PremiumUpgradeActivity : BillingActivity() {

    private lateinit var upgradeView: UpgradeViewBase
    private var presenter: UpgradeViewPresenter? = null

    override fun autoValidateOwnedProducts(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set by whoever opened the screen; a missing extra reads as false.
        val isSubscriptionsEngineTriggered = intent.getBooleanExtra("ARG_IS_SUBSCRIPTIONS_ENGINE_TRIGGERED", false)
        // Before the subscriptions engine is configured there is no plan yet: offer the standard one.
        val upgradePlan = SubscriptionsEngineHelper.getUpgradePlan()
                ?: UpgradePlan("standard", BillingConstants.getActiveYearlySubscriptionId(), false)

        // The layout is chosen once here from the plan and is not switched later.
        upgradeView = if (upgradePlan.isDiscountActive()) UpgradeViewDiscount(this) else UpgradeView(this)
        setContentView(upgradeView)

        presenter = UpgradeViewPresenter(this, upgradePlan, isSubscriptionsEngineTriggered, upgradeView)

        // A recreated screen (e.g. after rotation) is not a new display.
        if (savedInstanceState == null) {
            presenter?.onCreate()
            // Read, then written back one higher, so each new showing adds exactly one to the
            // stored count.
            PrefUtils.setUpgradeScreenDisplayCount(this, PrefUtils.getUpgradeScreenDisplayCount(this) + 1)
            AnalyticsHelper.subscriptionScreenShown()
        }

        upgradeView.setPurchaseProductListener(object : UpgradeViewBase.PurchaseProductListener {
            override fun purchaseProduct(productId: String?) {
                // A null product id starts no purchase.
                productId?.let { initiateSubscriptionFlow(it) }
            }
        })
        upgradeView.setCloseOnClickListener {
            // Records that the user closed the screen, before finishing.
            PrefUtils.setFlagUpgradeScreenClosed(this, true)
            finish()
        }
        upgradeView.setTermsOfServiceOnClickListener { presenter?.showTermsOfService() }
        upgradeView.setPrivacyPolicyOnClickListener { presenter?.showPrivacyPolicy() }
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onProductDetailsLoaded(productDetailsList: List<ProductDetails>?) {
        // A null list is shown as an empty one instead of being passed on.
        upgradeView.setProductDetails(productDetailsList ?: emptyList())
    }

    override fun onInAppPurchaseDetailLoaded(details: ProductDetails) {
        presenter?.productDetailsLoaded(details)
    }

    override fun onOwnedPurchasesLoaded(purchases: List<String>, isFreshPurchase: Boolean) {
        // Finishes only on an explicit true; a false answer, or a presenter not yet created, keeps
        // the screen open.
        if (presenter?.ownedPurchasesLoaded(purchases, isFreshPurchase) == true) {
            finish()
        }
    }
}
