// Stand-in for the maker's email-collection module (not served): the look of an email
// screen (Style) and its legal links (Legal: terms URL, privacy URL, whether the discounted plan is active).
package com.torverel.emailcollection.config

class EmailCollectionConfig(val style: Style, val legal: Legal) {

    class Style(
        val pageBackgroundColor: Int,
        val titleTextColor: Int,
        val labelTextColor: Int,
        val arcImageResource: Int,
        val buttonPrimaryColor: Int,
        val buttonPrimaryImageResource: Int,
        val buttonSecondaryColor: Int,
        val buttonSecondaryTextColor: Int,
        val privacyPolicyTextColor: Int,
        val mainImageResource: Int,
        val keyboardOpenOnShow: Boolean,
    )

    class Legal(val termsUrl: String, val privacyUrl: String, val discountActive: Boolean)
}
