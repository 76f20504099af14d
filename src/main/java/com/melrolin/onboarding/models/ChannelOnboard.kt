/*
 * Holds one topic's id and titles. Equality and hashing use only the id, so sets and lookups treat
 * two copies with different titles as one topic.
 */
package com.melrolin.onboarding.models

/**
 * A topic pill of the onboarding. Two topics are the same topic when their ids match.
 */
class ChannelOnboard(val id: String, val title: String?, private val shortTitleExact: String?) {
    var slug: String? = null
    var evergreen: Boolean? = null

    /** The short title, else the title, else the id. */
    fun shortTitle(): String = shortTitleExact ?: title ?: id

    override fun equals(other: Any?): Boolean = other is ChannelOnboard && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
