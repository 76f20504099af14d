// Stand-in for the maker's Trumpet SDK model (not served): where a promo was opened from.
package source

enum class PromoSource {
    CAROUSEL,
    NEWSFEED,
}
