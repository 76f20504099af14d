/*
 * Supplies the trumpet ads framework with banner views, consent handling and the ads-enabled state
 * from AdsEngine. It counts banners handed out and not yet cleaned up.
 * isBannerAdInterceptedByTrumpet reports true while that count is above zero.
 */
package com.melrolin.trumpet

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.ads.AdsEngine
import com.melrolin.ads.BannerAdContainer
import com.melrolin.utils.IvoryHelper

import trumpetads.AdsProvider

class TrumpetAdsProvider(private val context: Context) : AdsProvider {

    /**
     * Goes up by one in provideBannerAd and down by one in cleanUp. For example, two banners
     * provided and one cleaned up leaves 1, which still counts as intercepted.
     */
    private var interceptedBannerAdsCount = 0

    private var isBannerAdInterceptedByTrumpet = false

    override fun cleanUp() {
        interceptedBannerAdsCount--
    }

    override fun ensureAdsConsent(onConsentProvided: () -> Unit) {
        IvoryHelper.requestConsentAndInitializeModules(onConsentProvided)
    }

    override fun getShowAdsInExpandedScreen() = true

    fun isBannerAdInterceptedByTrumpet(): Boolean {
        return interceptedBannerAdsCount > 0
    }

    override fun isAdsEnabled() = AdsEngine.canShowAds(context)

    override fun provideBannerAd(context: Context, parent: ViewGroup): View {
        interceptedBannerAdsCount++
        return BannerAdContainer(context).apply {
            init()
            setLightMode()
        }
    }

    override fun provideConsentJsForWebView(): String = Ivory_Java.Instance.Consents.GetConsentJSForWebView()

    override fun refreshAd(bannerAd: View) {
        (bannerAd as? BannerAdContainer)?.invalidateAd()
    }
}
