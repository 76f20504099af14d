// Stand-in for the maker's subscription-config parser (renamed package, not served): reads the JSON the app's
// remote config gives ({"title","description","purchaseButton","options":[{"productId","title","description",
// "badge"}]}); malformed JSON throws.
package subscriptionparser

import org.json.JSONObject
import subscriptionconfig.SubscriptionConfig

object SubscriptionConfigParser {
    @JvmStatic
    fun parse(json: String): SubscriptionConfig {
        val root = JSONObject(json)
        val array = root.getJSONArray("options")
        val options = (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            SubscriptionConfig.Option(
                productId = o.getString("productId"),
                title = o.optString("title"),
                description = o.optString("description"),
                badge = if (o.has("badge")) o.getString("badge") else null,
            )
        }
        return SubscriptionConfig(
            title = root.optString("title"),
            description = root.optString("description"),
            purchaseButton = root.optString("purchaseButton"),
            options = options,
        )
    }
}
