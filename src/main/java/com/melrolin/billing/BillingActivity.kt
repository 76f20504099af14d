/*
 * Base activity that gives subclasses a BillingProcessorHelper tied to their lifecycle. The helper
 * is created in onCreate with this activity for both arguments, resumed in onResume, and torn down
 * in onDestroy before super runs. The callback methods are empty defaults, so a subclass overrides
 * only the results it needs.
 */
package com.melrolin.billing

import android.os.Bundle

import com.android.billingclient.api.ProductDetails
import com.melrolin.BaseActivity

abstract class BillingActivity : BaseActivity(),
    BillingProcessorHelper.IBillingProcessorHelperCallbacks {
    private lateinit var billingProcessorHelper: BillingProcessorHelper

    abstract fun autoValidateOwnedProducts(): Boolean

    /**
     * Works only after onCreate, because before that the lateinit helper is unset and accessing it
     * throws.
     */
    fun initiateSubscriptionFlow(subscriptionProductId: String) {
        this.billingProcessorHelper.purchaseSubscription(subscriptionProductId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.billingProcessorHelper = BillingProcessorHelper(this, this)
        this.billingProcessorHelper.setAutoValidateOwnedProducts(autoValidateOwnedProducts())
    }

    override fun onResume() {
        super.onResume()
        this.billingProcessorHelper.onResume()
    }

    override fun onDestroy() {
        this.billingProcessorHelper.onDestroy()
        super.onDestroy()
    }

    override fun onProductDetailsLoaded(productDetailsList: List<ProductDetails>?) {}

    override fun onOwnedPurchasesLoaded(purchases: List<String>, isFreshPurchase: Boolean) {}

    override fun onInAppPurchaseDetailLoaded(details: ProductDetails) {}

    override fun onInAppPurchaseLost() {}

    override fun onInAppPurchaseRestored() {}
}
