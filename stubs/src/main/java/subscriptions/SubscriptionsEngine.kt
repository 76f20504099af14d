// Stand-in for the maker's subscriptions engine (renamed package, not served): only the called members. It
// counts the app's user actions (events of category USER_ACTION) since the upgrade screen was last seen and
// offers an upgrade once a configured number is reached (JSON configuration {"upgradeAfterActions":N,
// "discountHours":H}; defaults 10 and 48). The plan is the standard one until forceSwitchToNextDiscount moves
// to the next discount id, which stays active for discountHours. State lives in SharedPreferences.
package subscriptions

import android.content.Context
import android.content.SharedPreferences
import app.analytics2.Event
import app.analytics2.EventCategory
import app.analytics2.UpgradePlan
import org.json.JSONObject

object SubscriptionsEngine {

    interface InitializedListener {
        fun onInitialized(success: Boolean)
    }

    data class AnalyticsEvent(val name: String, val params: Map<String, String?>?)

    private const val KEY_ACTIONS = "actions_since_upgrade_seen"
    private const val KEY_DISCOUNT_INDEX = "discount_index"
    private const val KEY_DISCOUNT_ENDS = "discount_ends_at"

    private var prefs: SharedPreferences? = null
    private var ids: SubscriptionIds? = null
    private var upgradeAfterActions = 10
    private var discountHours = 48
    private val pending = mutableListOf<InitializedListener>()

    @JvmStatic
    fun start(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("subscriptions_engine", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun subscribeTo(): SubscriptionsEngine = this

    private fun initialized() = prefs != null && ids != null

    fun whenInitialized(listener: InitializedListener) {
        synchronized(this) {
            if (!initialized()) {
                pending.add(listener)
                return
            }
        }
        listener.onInitialized(true)
    }

    fun track(event: Event) {
        val p = prefs ?: return
        when (event.category) {
            EventCategory.USER_ACTION -> p.edit().putInt(KEY_ACTIONS, p.getInt(KEY_ACTIONS, 0) + 1).apply()
            EventCategory.SAW_UPGRADE_STANDARD, EventCategory.SAW_UPGRADE_DISCOUNT -> p.edit().putInt(KEY_ACTIONS, 0).apply()
            EventCategory.SYSTEM -> {}
        }
    }

    val isUpgradeAvailable: Boolean
        get() = initialized() && (prefs?.getInt(KEY_ACTIONS, 0) ?: 0) >= upgradeAfterActions

    fun upgradePlan(): UpgradePlan? {
        val p = prefs ?: return null
        val ids = ids ?: return null
        val index = p.getInt(KEY_DISCOUNT_INDEX, -1)
        val endsAt = p.getLong(KEY_DISCOUNT_ENDS, 0L)
        if (index >= 0 && index < ids.discountIds.size && System.currentTimeMillis() < endsAt) {
            return UpgradePlan("discount_${index + 1}", ids.discountIds[index], true, endsAt)
        }
        return UpgradePlan("standard", ids.standardId, false)
    }

    /** Moves to the next discount (the last one repeats) and starts its active time. */
    fun forceSwitchToNextDiscount() {
        val p = prefs ?: return
        val count = ids?.discountIds?.size ?: return
        if (count == 0) return
        val next = minOf(p.getInt(KEY_DISCOUNT_INDEX, -1) + 1, count - 1)
        p.edit().putInt(KEY_DISCOUNT_INDEX, next)
            .putLong(KEY_DISCOUNT_ENDS, System.currentTimeMillis() + discountHours * 3600_000L).apply()
    }

    private fun applyConfiguration(configuration: String) {
        if (configuration.isBlank()) return
        try {
            val json = JSONObject(configuration)
            upgradeAfterActions = json.optInt("upgradeAfterActions", upgradeAfterActions)
            discountHours = json.optInt("discountHours", discountHours)
        } catch (e: Exception) {
            // A malformed configuration keeps the values in force.
        }
    }

    object Configurator {
        @JvmStatic
        fun configure(context: Context, configuration: String, subscriptionIds: SubscriptionIds) {
            if (prefs == null) start(context)
            ids = subscriptionIds
            applyConfiguration(configuration)
            val waiting = synchronized(SubscriptionsEngine) { pending.toList().also { pending.clear() } }
            waiting.forEach { it.onInitialized(true) }
        }

        @JvmStatic
        fun update(context: Context, configuration: String) {
            applyConfiguration(configuration)
        }
    }

    object Analytics {
        private fun params(plan: UpgradePlan, isFreeTrial: Boolean) = mapOf(
            "plan" to plan.name,
            "product_id" to plan.productId,
            "discounted" to plan.isDiscounted.toString(),
            "free_trial" to isFreeTrial.toString(),
        )

        @JvmStatic
        fun premiumPurchased(plan: UpgradePlan, isFreeTrial: Boolean): List<AnalyticsEvent> =
            listOf(AnalyticsEvent("se_premium_purchased", params(plan, isFreeTrial)))

        @JvmStatic
        fun upgradeScreen(plan: UpgradePlan, isFreeTrial: Boolean): List<AnalyticsEvent> =
            listOf(AnalyticsEvent("se_upgrade_screen", params(plan, isFreeTrial)))
    }
}
