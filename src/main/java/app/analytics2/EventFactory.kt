/*
 * Builds analytics events with set names and categories, each stamped with the current time by the
 * default in Event.
 */
package app.analytics2

object EventFactory {

    @JvmStatic
    fun activeEvent() = Event(
        "appActive",
        EventCategory.SYSTEM
    )

    @JvmStatic
    fun inactiveEvent() = Event(
        "appInactive",
        EventCategory.SYSTEM
    )

    /**
     * The name embeds plan.name after "sawUpgrade_", and isDiscounted picks the discount or
     * standard category.
     */
    @JvmStatic
    fun sawUpgradeEvent(plan: UpgradePlan) = Event(
        "sawUpgrade_${plan.name}",
        if (plan.isDiscounted) EventCategory.SAW_UPGRADE_DISCOUNT
        else EventCategory.SAW_UPGRADE_STANDARD
    )

    @JvmStatic
    fun userActionEvent(name: String) = Event(
        name,
        EventCategory.USER_ACTION
    )
}
