// Stand-in for the maker's Trumpet SDK ads interface (cross-promotion SDK, not served): the members the app's
// TrumpetAdsProvider implements and Trumpet.kt holds.
package trumpetads

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface AdsProvider {
    fun cleanUp()
    fun ensureAdsConsent(onConsentProvided: () -> Unit)
    fun getShowAdsInExpandedScreen(): Boolean
    fun isAdsEnabled(): Boolean
    fun provideBannerAd(context: Context, parent: ViewGroup): View
    fun provideConsentJsForWebView(): String
    fun refreshAd(bannerAd: View)
}
