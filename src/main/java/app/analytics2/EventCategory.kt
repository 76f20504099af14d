/*
 * Analytics event groups; upgrade sightings split by plan discount.
 */
package app.analytics2

enum class EventCategory {
    SYSTEM,
    USER_ACTION,
    SAW_UPGRADE_STANDARD,
    SAW_UPGRADE_DISCOUNT,
}
