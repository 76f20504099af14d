// Stand-in for the maker's Trumpet SDK model (not served): settings the promo server sends; DEFAULT when none.
package com.torverel.trumpet.model

data class GlobalConfig(val promosEnabled: Boolean) {
    companion object {
        @JvmField
        val DEFAULT = GlobalConfig(promosEnabled = false)
    }
}
