// Stand-in for the maker's billing helper library (renamed package "billing", not served): reads prices from
// Play Billing ProductDetails. A subscription's last pricing phase is its regular price; an earlier phase is
// the introductory (discount) price. In this build Play answers no product details, so nothing reaches it.
package billing

import com.android.billingclient.api.ProductDetails

object ProductPriceFormatter {

    /** The offer with an introductory phase if there is one, else the first (base plan) offer. */
    internal fun phases(details: ProductDetails): List<ProductDetails.PricingPhase> {
        val offers = details.subscriptionOfferDetails ?: return emptyList()
        val offer = offers.firstOrNull { it.pricingPhases.pricingPhaseList.size > 1 } ?: offers.firstOrNull()
        return offer?.pricingPhases?.pricingPhaseList ?: emptyList()
    }

    internal fun regularPhase(details: ProductDetails): ProductDetails.PricingPhase? = phases(details).lastOrNull()

    internal fun introductoryPhase(details: ProductDetails): ProductDetails.PricingPhase? =
        phases(details).let { if (it.size > 1) it.first() else null }

    /** The regular price as Play formats it; one-time products give their single price. */
    @JvmStatic
    fun formatPrice(details: ProductDetails): String = getFormattedPrice(details)

    @JvmStatic
    fun getFormattedPrice(details: ProductDetails): String =
        regularPhase(details)?.formattedPrice ?: details.oneTimePurchaseOfferDetails?.formattedPrice ?: ""

    /** The regular price in micros of the currency. */
    @JvmStatic
    fun getPriceAmountMicros(details: ProductDetails): Long =
        regularPhase(details)?.priceAmountMicros ?: details.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L

    /** The introductory price as Play formats it, or "" without an introductory offer. */
    @JvmStatic
    fun getFormattedDiscountPrice(details: ProductDetails): String = introductoryPhase(details)?.formattedPrice ?: ""

    /** The introductory price in micros, 0 without an introductory offer. */
    @JvmStatic
    fun getDiscountPriceAmountMicros(details: ProductDetails): Long = introductoryPhase(details)?.priceAmountMicros ?: 0L
}
