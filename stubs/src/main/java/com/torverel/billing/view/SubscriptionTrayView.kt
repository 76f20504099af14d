// Stand-in for the maker's billing view library (not served): the subscription tray of the upgrade screen.
// It shows the plans of a SubscriptionConfig (first two), lets the user pick one, and reports purchase,
// restore and "not now" clicks to its Listener; prices come from the ProductDetails Play gives (none here).
package com.torverel.billing.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import billing.ProductPriceFormatter
import com.android.billingclient.api.ProductDetails
import subscriptionconfig.SubscriptionConfig

class SubscriptionTrayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    interface Listener {
        fun loadProductDetails(productIds: List<String>)
        fun onProductSelected(productId: String)
        fun onProductDetailsBind(view: SubscriptionOptionView, details: ProductDetails)
        fun onPurchaseClicked(productId: String)
        fun onNotNotClicked()
        fun onRestoreClicked()
        fun onCloseTopButtonVisibilityChanged(visible: Boolean)
    }

    val root: View get() = this
    val title = TextView(context)
    val description = TextView(context)
    val firstOption = SubscriptionOptionView(context)
    val secondOption = SubscriptionOptionView(context)
    val purchaseButton = TextView(context)
    val restoreButton = TextView(context)
    val notNowButton = TextView(context)
    val termsOfServiceLink = TextView(context)
    val privacyPolicyLink = TextView(context)

    private var listener: Listener? = null
    private var optionIds: List<String> = emptyList()
    private var selectedProductId: String? = null

    init {
        orientation = VERTICAL
        listOf(title, description, firstOption, secondOption, purchaseButton, restoreButton, notNowButton,
            termsOfServiceLink, privacyPolicyLink).forEach { addView(it) }
        firstOption.visibility = GONE
        secondOption.visibility = GONE
    }

    fun setStyle(style: SubscriptionTrayView.() -> Unit) {
        style()
    }

    fun initialize(config: SubscriptionConfig, termsUrl: String, privacyUrl: String, hideCloseTopButton: Boolean,
                   listener: Listener) {
        this.listener = listener
        title.text = config.title
        description.text = config.description
        purchaseButton.text = config.purchaseButton
        restoreButton.text = "Restore"
        notNowButton.text = "Not now"
        termsOfServiceLink.text = "Terms of Service"
        privacyPolicyLink.text = "Privacy Policy"

        val options = config.options.take(2)
        optionIds = options.map { it.productId }
        listOf(firstOption, secondOption).forEachIndexed { i, view ->
            val option = options.getOrNull(i)
            view.visibility = if (option == null) GONE else VISIBLE
            if (option != null) {
                view.title.text = option.title
                view.description.text = option.description
                view.badge.text = option.badge
                view.badge.visibility = if (option.badge.isNullOrEmpty()) GONE else VISIBLE
                view.setOnClickListener { select(option.productId) }
            }
        }
        optionIds.firstOrNull()?.let { select(it) }

        purchaseButton.setOnClickListener { selectedProductId?.let { listener.onPurchaseClicked(it) } }
        restoreButton.setOnClickListener { listener.onRestoreClicked() }
        notNowButton.setOnClickListener { listener.onNotNotClicked() }
        termsOfServiceLink.setOnClickListener { open(termsUrl) }
        privacyPolicyLink.setOnClickListener { open(privacyUrl) }

        listener.onCloseTopButtonVisibilityChanged(!hideCloseTopButton)
        listener.loadProductDetails(optionIds)
    }

    fun setProductDetails(productDetailsList: List<ProductDetails>) {
        for (details in productDetailsList) {
            val index = optionIds.indexOf(details.productId)
            val view = when (index) {
                0 -> firstOption
                1 -> secondOption
                else -> continue
            }
            view.price.text = ProductPriceFormatter.getFormattedPrice(details)
            listener?.onProductDetailsBind(view, details)
        }
    }

    private fun select(productId: String) {
        selectedProductId = productId
        firstOption.isSelected = optionIds.getOrNull(0) == productId
        secondOption.isSelected = optionIds.getOrNull(1) == productId
        listener?.onProductSelected(productId)
    }

    private fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
