/*
 * Shows one discounted offer. setDiscountProductDetails fills the price texts, picks either an
 * introductory-price layout or a plain-price layout, and wires three tappable areas to the
 * purchase listener held by UpgradeViewBase. The list-based setProductDetails is ignored, so
 * prices reach this view only through setDiscountProductDetails.
 */
package com.melrolin.premium

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.android.billingclient.api.ProductDetails
import com.melrolin.R
import com.melrolin.databinding.UpgradeViewDiscountBinding

/**
 * Implementation of [UpgradeViewBase] specifically for discount flows.
 */
class UpgradeViewDiscount @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : UpgradeViewBase(context, attrs, defStyle) {

    /**
     * Inflated into this view at construction, so the bound widgets exist before any setter runs.
     */
    private val binding: UpgradeViewDiscountBinding =
        UpgradeViewDiscountBinding.inflate(LayoutInflater.from(context), this)

    override fun setCloseOnClickListener(listener: OnClickListener) {
        binding.buttonClose.setOnClickListener(listener)
    }

    override fun setTermsOfServiceOnClickListener(listener: OnClickListener) {
        binding.termsOfService.setOnClickListener(listener)
    }

    override fun setPrivacyPolicyOnClickListener(listener: OnClickListener) {
        binding.privacyPolicy.setOnClickListener(listener)
    }

    override fun setProductDetails(productDetailsList: List<ProductDetails>) {
        // No-op, as this view uses the detailed setDiscountProductDetails method.
    }

    override fun setDiscountProductDetails(productId: String, price: String, priceValue: Long, introductoryPrice: String, introductoryPriceValue: Long, discountPercentage: Int) {
        // An empty introductory price selects the plain layout; otherwise the full price becomes
        // the yearly price beside the introductory one.
        if (introductoryPrice.isNotEmpty()) {
            binding.saveBadgeText.text = context.getString(R.string.upgrade_discount_save_percentage, discountPercentage)
            binding.premiumFullPrice.text = context.getString(R.string.yearly_price, price)
            binding.premiumPrice.text = introductoryPrice

            binding.premiumPriceFirstBillingCycle.setText(R.string.billing_price_for_first_year)
            // Both prices go into one string, introductory first and full price second, for
            // example "$9.99" then "$29.99".
            binding.discountOfferBillingCycleText.text = context.getString(R.string.billing_price_per_year_with_introductory_price, introductoryPrice, price)

            binding.saveBadgeText.visibility = VISIBLE
            binding.premiumFullPriceContainer.visibility = VISIBLE
            binding.premiumPriceFirstBillingCycle.visibility = VISIBLE
            binding.discountOfferBillingCycleText.visibility = VISIBLE
        } else {
            // Hide the "original plan" if there is no introductory price available.
            binding.premiumPrice.text = price
            binding.saveBadgeText.visibility = GONE
            // INVISIBLE rather than GONE keeps these areas' space in the layout, while the badge
            // alone collapses.
            binding.premiumFullPriceContainer.visibility = INVISIBLE
            binding.premiumPriceFirstBillingCycle.visibility = INVISIBLE
            binding.discountOfferBillingCycleText.visibility = INVISIBLE
        }

        // Set up the click listeners to trigger the purchase flow.
        binding.saveBadgeText.setOnClickListener {
            // The listener is read on each tap, so setting it after this call still works; with
            // none set, taps do nothing.
            purchaseProductListener?.purchaseProduct(productId)
        }
        binding.premiumPriceContainer.setOnClickListener {
            purchaseProductListener?.purchaseProduct(productId)
        }
        binding.upgradeButton.setOnClickListener {
            purchaseProductListener?.purchaseProduct(productId)
        }
    }
}
