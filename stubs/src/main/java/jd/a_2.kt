// Stand-in for the maker's email-collection module (obfuscated package jd, not served): the look of an email
// screen (b_2) and its legal links (a_3: terms URL, privacy URL, whether the discounted plan is active).
package jd

class a_2(val style: b_2, val legal: a_3) {

    class b_2(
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

    class a_3(val termsUrl: String, val privacyUrl: String, val discountActive: Boolean)
}
