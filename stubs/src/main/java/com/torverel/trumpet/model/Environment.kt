// Stand-in for the maker's Trumpet SDK model (not served): which promo server a build talks to.
package com.torverel.trumpet.model

enum class Environment {
    PRODUCTION,
    STAGING,
}
