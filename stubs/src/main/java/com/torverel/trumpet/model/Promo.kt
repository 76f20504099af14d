// Stand-in for the maker's Trumpet SDK model (not served): one cross-promotion with its call-to-action button.
package com.torverel.trumpet.model

data class Promo(
    val id: String,
    val title: String,
    val ctaButton: CtaButton?,
) {
    data class CtaButton(val text: String, val androidAction: Action?)

    data class Action(val type: ActionType, val url: String?)
}
