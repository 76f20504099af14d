package com.melrolin.premium

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.android.billingclient.api.ProductDetails

/**
 * Base class for custom upgrade views, defining the contract for view interactions.
 * Implementing classes must:
 *  - Define how the provided [ProductDetails] list is rendered in their UI.
 *  - Provide a method to invoke the [PurchaseProductListener] with the selected product ID.
 *  - Set up listeners for information buttons (Terms of Service, Privacy Policy, Close).
 *  - Render provided product details into their UI components.
 */
abstract class UpgradeViewBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), IUpgradeView {
    /**
     * Subclasses call this when the user asks to buy. While it is null, purchase clicks do
     * nothing. Subclasses override only the IUpgradeView calls they display. The base versions are
     * no-ops, so calls a view does not render are ignored.
     */
    internal var purchaseProductListener: PurchaseProductListener? = null

    /**
     * Listener for initiating a product purchase flow.
     * Implemented by classes that handle the actual billing transaction.
     */
    interface PurchaseProductListener {
        /**
         * Called when a user action (e.g., clicking a button on the UI)
         * indicates they want to purchase the product with the given ID.
         * The implementing class is responsible for launching the billing flow.
         *
         * @param productId The unique identifier of the product to be purchased.
         */
        fun purchaseProduct(productId: String?)
    }

    /**
     * Sets the listener that will be notified when a purchase action is initiated from this view.
     * @param listener The listener to set.
     */
    fun setPurchaseProductListener(listener: PurchaseProductListener?) {
        // This replaces any earlier listener. Passing null stops purchase clicks from reaching
        // anyone.
        purchaseProductListener = listener
    }

    /**
     * Sets the click listener for the "Close" button on the upgrade view.
     * This might also trigger the closing of the parent activity/fragment.
     *
     * @param listener The listener to attach.
     */
    abstract fun setCloseOnClickListener(listener: OnClickListener)

    /**
     * Sets the click listener for the "Terms of Service" button/link.
     * This typically opens a web page.
     *
     * @param listener The listener to attach.
     */
    abstract fun setTermsOfServiceOnClickListener(listener: OnClickListener)

    /**
     * Sets the click listener for the "Privacy Policy" button/link.
     * This typically opens a web page.
     *
     * @param listener The listener to attach.
     */
    abstract fun setPrivacyPolicyOnClickListener(listener: OnClickListener)

    /**
     * Sets the [ProductDetails] to be displayed in the relevant UI elements within the view.
     * This method is part of the contract, and implementing subclasses should define
     * how the provided [ProductDetails] list is rendered.
     * For views that do not directly display this specific [ProductDetails] list format,
     * this method can be an intentional no-op. However, for views that do,
     * this is where that distinct rendering logic is expected to be placed.
     *
     * @param productDetailsList The list of [ProductDetails] available for purchase.
     */
    abstract fun setProductDetails(productDetailsList: List<ProductDetails>)

    /**
     * Called when the primary product details are available.
     *
     * @param productId The ID of the primary product.
     * @param price The formatted price of the primary product.
     */
    override fun setPrimaryProductDetails(productId: String, price: String) {
        // Implementation to be provided by display logic or subclasses.
    }

    /**
     * Called when the secondary product details are available.
     *
     * @param productId The ID of the secondary product.
     * @param price The formatted price of the secondary product.
     */
    override fun setSecondaryProductDetails(productId: String, price: String) {
        // Implementation to be provided by display logic or subclasses.
    }

    /**
     * Called when the discounted product details are available.
     *
     * @param productId The ID of the discounted product.
     * @param price The formatted price of the discounted product.
     * @param priceValue The numeric price value of the discounted product.
     * @param introductoryPrice The formatted introductory price of the discounted product.
     * @param introductoryPriceValue The numeric introductory price value of the discounted product.
     * @param discountPercentage The discount percentage.
     */
    override fun setDiscountProductDetails(
        productId: String,
        price: String,
        priceValue: Long,
        introductoryPrice: String,
        introductoryPriceValue: Long,
        discountPercentage: Int
    ) {
        // Implementation to be provided by display logic or subclasses.
    }
}
