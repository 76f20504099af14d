/*
 * Drives the premium upgrade screen on behalf of an IUpgradeView. onCreate reports the screen as
 * shown. ownedPurchasesLoaded turns a fresh purchase into premium state and restarts the app at
 * Melrolin. productDetailsLoaded pushes discount prices to the view. The view is held nullable and
 * cleared by onDestroy, so results that arrive after that are dropped instead of reaching it. The
 * two link methods only open the privacy policy or the terms page.
 */
package com.melrolin.premium

import android.content.Context
import android.content.Intent
import billing.ProductOfferFormatter
import billing.ProductPriceFormatter
import com.android.billingclient.api.ProductDetails
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.Melrolin
import com.melrolin.settings.PrefUtils
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper
import com.melrolin.trumpet.TrumpetHelper
import com.melrolin.utils.BrowserUtils
import app.analytics2.UpgradePlan

class UpgradeViewPresenter(val context: Context,
                           private val upgradePlan: UpgradePlan,
                           private val isSubscriptionsEngineTriggered: Boolean,
                           var upgradeView: IUpgradeView?) {

    companion object {
        const val TAG = "UpgradeViewPresenter"
    }

    fun onCreate() {
        SubscriptionsEngineHelper.upgradeScreenDisplayed(upgradePlan, isSubscriptionsEngineTriggered)
    }

    fun onDestroy() {
        // productDetailsLoaded reaches the view only through upgradeView?.let, so clearing it here
        // turns any later product details into a no-op.
        upgradeView = null
    }

    /**
     * Returns true only for a non-empty list flagged as fresh. For example, already-owned
     * purchases passed with isFreshPurchase false return false and change nothing: no preference,
     * no tracking, no restart.
     */
    fun ownedPurchasesLoaded(purchases: List<String>, isFreshPurchase: Boolean): Boolean {
        return if (purchases.isNotEmpty() && isFreshPurchase) {
            PrefUtils.setIsPremiumUser(context, true)
            SubscriptionsEngineHelper.premiumPurchased(upgradePlan, isSubscriptionsEngineTriggered)
            TrumpetHelper.premiumStatusChanged(context)
            context.startActivity(Intent(context, Melrolin::class.java).apply {
                // CLEAR_TASK only takes effect together with NEW_TASK. It drops the current back
                // stack, so the app restarts from Melrolin with premium state set and the upgrade
                // screen cannot be returned to.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            true
        } else {
            false
        }
    }

    fun productDetailsLoaded(details: ProductDetails) {
        // Only details for the plan's active discount product get through. Details for any other
        // product id, or for any product while no discount is active, are ignored without touching
        // the view.
        if (!upgradePlan.isDiscountActive()
                || upgradePlan.discountProductId() != details.productId) {
            return
        }

        upgradeView?.let {
            it.setDiscountProductDetails(details.productId,
                    ProductPriceFormatter.getFormattedPrice(details),
                    ProductPriceFormatter.getPriceAmountMicros(details),
                    ProductPriceFormatter.getFormattedDiscountPrice(details),
                    ProductPriceFormatter.getDiscountPriceAmountMicros(details),
                    ProductOfferFormatter.getOffer(details))
        }
    }

    fun showPrivacyPolicy() {
        Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView()
    }

    fun showTermsOfService() {
        BrowserUtils.openInBrowser(context, "https://publisher.example/terms-of-service")
    }
}
