// Stand-in for the maker's subscriptions engine (renamed package, not served): the standard product id and the
// discount product ids, in the order the discounts are offered.
package subscriptions

data class SubscriptionIds(val standardId: String, val discountIds: List<String>)
