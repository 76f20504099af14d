// Stand-in for the maker's billing helper library (renamed package "billing", not served): the saving of a
// subscription's introductory price against its regular price, in whole percent (0 without an offer).
package billing

import com.android.billingclient.api.ProductDetails
import kotlin.math.roundToInt

object ProductOfferFormatter {
    @JvmStatic
    fun getOffer(details: ProductDetails): Int {
        val regular = ProductPriceFormatter.regularPhase(details)?.priceAmountMicros ?: return 0
        val intro = ProductPriceFormatter.introductoryPhase(details)?.priceAmountMicros ?: return 0
        if (regular <= 0L) return 0
        return ((regular - intro) * 100.0 / regular).roundToInt()
    }
}
