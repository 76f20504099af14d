// Stand-in for the maker's subscription-config model (renamed package, not served): what the subscription tray
// shows: its title, description, purchase button text and the plans offered, in order.
package subscriptionconfig

data class SubscriptionConfig(
    val title: String,
    val description: String,
    val purchaseButton: String,
    val options: List<Option>,
) {
    data class Option(
        val productId: String,
        val title: String,
        val description: String,
        val badge: String?,
    )
}
