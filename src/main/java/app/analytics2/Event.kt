/*
 * Analytics record of name, category and creation time in epoch milliseconds.
 */
package app.analytics2

data class Event(
    val name: String,
    val category: EventCategory,
    val time: Long = System.currentTimeMillis()
)
