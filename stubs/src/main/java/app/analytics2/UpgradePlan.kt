// Stand-in for the maker's subscriptions engine model (renamed package app.analytics2, not served): the plan the
// upgrade screen offers. A discount plan sells a discount product id and stays active until its end time.
package app.analytics2

data class UpgradePlan(
    val name: String,
    val productId: String,
    val isDiscounted: Boolean,
    val discountEndsAt: Long = 0L,
) {
    fun isDiscountActive(): Boolean = isDiscounted && System.currentTimeMillis() < discountEndsAt

    fun discountProductId(): String? = if (isDiscounted) productId else null
}
