/*
 * Hosts a shared banner ad next to a remove-ads button inside a RelativeLayout. Inflation ends in
 * onFinishInflate, which runs init: it inflates the child layout, binds both views, tints and
 * positions them, wires the button to the upgrade screen and starts loading. The banner view is
 * owned by AdsEngine and is moved into adContainer when ready, either at once or from the engine's
 * load callback. invalidateAd repeats that step only while the container is still empty.
 */
package com.melrolin.ads

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.melrolin.R
import com.melrolin.premium.PremiumHelper
import com.melrolin.utils.UiUtils

class BannerAdContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    private lateinit var adContainer: FrameLayout
    private lateinit var removeAdsBtn: ImageView

    /**
     * Uses the real size, which includes the system bars, so the result is the full width of the
     * default display in pixels.
     */
    private fun getDisplayWidth(context: Context): Int {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return size.x
    }

    /**
     * Invalidates ad position
     */
    private fun invalidateBannerPosition(context: Context) {
        val displayWidth = getDisplayWidth(context)
        val bannerWidth = resources.getDimensionPixelSize(R.dimen.ad_width)
        val removeAdsButtonWidth = resources.getDimensionPixelSize(R.dimen.remove_banner_ad_button_width)
        // A centered banner reaches bannerWidth / 2 past the middle, and if that runs into the
        // button's space the banner is moved to the start edge. With display 1080, banner 800 and
        // button 150, 400 > 390, so it aligns to the start. With display 1440, 400 > 570 is false,
        // so it stays centered.
        if (bannerWidth / 2 > displayWidth / 2 - removeAdsButtonWidth) {
            val lp = adContainer.layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            adContainer.layoutParams = lp
        }
    }

    private fun loadBanner() {
        // When ads may not be shown, nothing is requested and the container stays empty.
        if (AdsEngine.canShowAds(context)) {
            if (AdsEngine.getBannerView() != null) {
                setupBanner()
            } else {
                // Attaching waits until the engine reports a loaded banner.
                AdsEngine.onBannerLoaded { setupBanner() }
            }
        }
    }

    private fun setupBanner() {
        AdsEngine.getBannerView()?.let { bannerView ->
            val adParent = bannerView.parent
            // A view can have only one parent, so the shared banner is detached from any earlier
            // host before it is added here.
            if (adParent is ViewGroup) {
                adParent.removeView(bannerView)
            }
            adContainer.removeAllViews()
            adContainer.addView(bannerView)
            AdsEngine.showBanner()
        }
    }

    private fun tintRemoveAdsButton(color: Int) {
        removeAdsBtn.imageTintList = ColorStateList.valueOf(color)
    }

    fun init() {
        LayoutInflater.from(context).inflate(R.layout.banner_layout, this, true)
        adContainer = findViewById(R.id.ad_container)
        removeAdsBtn = findViewById(R.id.remove_ads)
        tintRemoveAdsButton(UiUtils.attributeToColor(context, R.attr.themedBodyText1Color))
        invalidateBannerPosition(context)
        removeAdsBtn.setOnClickListener {
            PremiumHelper.showUpgradeScreen(context.applicationContext)
        }
        loadBanner()
    }

    /**
     * Initiates a new banner request if needed
     */
    fun invalidateAd() {
        val adContainerChildCount = adContainer.childCount
        // A child count of zero means no banner has been attached yet.
        if (adContainerChildCount <= 0) {
            loadBanner()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        init()
    }

    fun setLightMode() {
        tintRemoveAdsButton(ContextCompat.getColor(context, R.color.black))
    }
}
