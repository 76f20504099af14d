// Stand-in for the maker's Trumpet SDK model (not served): what a promo's call-to-action does.
package com.torverel.trumpet.model

enum class ActionType {
    OPEN_URL,
    OPEN_EXPANDED,
}
