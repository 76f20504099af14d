/*
 * Sets up the Trumpet promo SDK for this app and styles its carousel views for the home and
 * settings screens. initialize must run first: it creates the SDK instance, stores the ads
 * provider, passes the app name, subscriber flag and locale to setUp, and then refreshes promos.
 * premiumStatusChanged and isBannerAdInterceptedByTrumpet both depend on that state. Each carousel
 * setup method sets a placement, applies the shared styling in updateCarouselStyle, and then adds
 * styles for its own screen. The three show predicates return false in the pro version and
 * otherwise follow remote-config flags.
 */
package com.melrolin.trumpet

import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.torverel.trumpet.model.App
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView
import com.melrolin.R
import com.melrolin.ads.AdsEngine
import com.melrolin.config.RemoteConfig
import com.melrolin.utils.UiUtils
import utils.DimenUtils
import trumpet.Trumpet
import java.util.Locale

@Suppress("UNUSED")
object TrumpetHelper {
    const val PLACEMENT_HOME_SCREEN = "home"
    const val PLACEMENT_SETTINGS_SCREEN = "settings"
    const val PLACEMENT_HOME_SCREEN_MENU = "homeMenu"

    /**
     * Stays null until initialize runs, so isBannerAdInterceptedByTrumpet returns false before
     * then.
     */
    private var adsProvider: TrumpetAdsProvider? = null

    /**
     * Initialize Trumpet SDK.
     */
    @JvmStatic
    fun initialize(application: Application) {
        Trumpet.createInstance(application)

        // Assigned before setUp is called. The elvis return below is only there because a mutable
        // property can't be smart-cast, and right after this assignment it does not return.
        adsProvider = TrumpetAdsProvider(application.applicationContext)

        // Country and language come from the configuration's locale, so promos are set up for the
        // device's current language and region.
        val locale: Locale = application.resources.configuration.locale
        // A user who can be shown ads counts as a non-subscriber. A user who can't is treated as a
        // subscriber.
        val isSubscriber = !AdsEngine.canShowAds(application)

        // Depends on the createInstance call at the top of this method, which must already have
        // run.
        val instance = Trumpet.getInstanceOrThrow()
        instance.setUp(
            application = application,
            app = App(
                name = if (com.melrolin.App.PRO_VERSION) "Melrolin Pro" else "Melrolin",
                packageName = instance.context.packageName,
                isSubscriber = isSubscriber,
                country = locale.country,
                language = locale.language,
            ),
            analyticsProvider = TrumpetAnalyticsProvider,
            adsProvider = adsProvider ?: return,
        )

        // Runs only after setUp, so promo loading already has the app details and providers.
        instance.refreshPromos()
    }

    @JvmStatic
    fun isBannerAdInterceptedByTrumpet(): Boolean {
        return adsProvider?.isBannerAdInterceptedByTrumpet() ?: false
    }

    @JvmStatic
    fun premiumStatusChanged(context: Context) {
        // Works out the subscriber flag the same way initialize does, so the SDK stays in step
        // after a purchase or when a subscription lapses.
        val isSubscriber = !AdsEngine.canShowAds(context)
        Trumpet.getInstanceOrThrow().setSubscriber(isSubscriber)
    }

    @JvmStatic
    fun setupHomeScreenCarousel(carousel: TrumpetCarouselView) {
        val context = carousel.context
        // Looked up once from the current theme. The style lambdas below capture this value.
        val themedBodyText1Color = UiUtils.attributeToColor(context, R.attr.themedBodyText1Color)

        carousel.setPlacement(PLACEMENT_HOME_SCREEN)
        carousel.setCollapseExpandEnabled(true)
        carousel.isNotificationBadgeEnabled = true

        // Shared styling is applied first, and the home-specific styles follow.
        updateCarouselStyle(carousel)

        carousel.setTitleContainerStyle {
            setBackgroundResource(R.drawable.trumpet_carousel_divider)
        }

        carousel.setIconStyle {
            setIconColor(themedBodyText1Color)
        }

        carousel.setTitleStyle {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            setTextColor(themedBodyText1Color)
            typeface = ResourcesCompat.getFont(this.context, R.font.roboto_medium)
        }

        carousel.setCollapseExpandButtonStyle {
            imageTintList = ColorStateList.valueOf(themedBodyText1Color)
        }

        // Keeps the current start and end padding and sets 10dp of top and bottom padding around
        // the items.
        carousel.setCarouselStyle {
            setPaddingRelative(
                paddingStart,
                DimenUtils.dpToPx(this.context, 10f),
                paddingEnd,
                DimenUtils.dpToPx(this.context, 10f)
            )
            setBackgroundResource(R.drawable.trumpet_carousel_divider)
        }
    }

    @JvmStatic
    fun setupSettingsScreenCarousel(carousel: TrumpetCarouselView) {
        val context = carousel.context
        val themedAccentColor = UiUtils.attributeToColor(context, R.attr.themedAccentColor)

        carousel.setPlacement(PLACEMENT_SETTINGS_SCREEN)

        updateCarouselStyle(carousel)

        carousel.setIconStyle {
            setIconColor(themedAccentColor)
        }

        carousel.setTitleStyle {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(themedAccentColor)
        }

        // The settings carousel has no top padding and only 5dp at the bottom, so it sits tighter
        // than the home version.
        carousel.setCarouselStyle {
            setPaddingRelative(
                paddingStart,
                0,
                paddingEnd,
                DimenUtils.dpToPx(this.context, 5f)
            )
            setBackgroundResource(R.drawable.trumpet_carousel_divider)
        }
    }

    // --------------------------------------------------------------------------------------------

    @JvmStatic
    fun showTrumpetButtonInHomeScreenMenu(): Boolean {
        return !com.melrolin.App.PRO_VERSION && RemoteConfig.showTrumpetButtonSettings()
    }

    @JvmStatic
    fun showTrumpetCarouselOnHomeScreen(): Boolean {
        return !com.melrolin.App.PRO_VERSION && RemoteConfig.showTrumpetCarouselHome()
    }

    @JvmStatic
    fun showTrumpetCarouselOnSettingsScreen(): Boolean {
        // Reads the same remote-config flag as showTrumpetButtonInHomeScreenMenu.
        return !com.melrolin.App.PRO_VERSION && RemoteConfig.showTrumpetButtonSettings()
    }

    // --------------------------------------------------------------------------------------------

    private fun updateCarouselStyle(carousel: TrumpetCarouselView) {
        carousel.isNotificationBadgeEnabled = true

        carousel.setTitleContainerStyle {
            // Start padding matches the main content inset. Top and bottom are 12dp each, and the
            // end is 5dp.
            setPaddingRelative(
                resources.getDimensionPixelSize(R.dimen.main_content_horizontal_padding),
                DimenUtils.dpToPx(this.context, 12f),
                DimenUtils.dpToPx(this.context, 5f),
                DimenUtils.dpToPx(this.context, 12f)
            )
        }

        carousel.setIconStyle {
            // Assumes the icon view's parent supplies margin layout params. Assigning layoutParams
            // again makes the view apply the changed values.
            val iconViewLp = layoutParams as ViewGroup.MarginLayoutParams
            iconViewLp.width = DimenUtils.dpToPx(this.context, 26f)
            iconViewLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            iconViewLp.marginEnd = 0
            layoutParams = iconViewLp
            setIconDrawableResource(R.drawable.ic_trumpet)

            // Inner image of the icon view
            setIconStyle {
                // Assumes a FrameLayout parent. The 18dp image sits at the start of the 26dp icon
                // box, centered vertically. FIT_CENTER with adjustViewBounds lets its height
                // follow the drawable's aspect ratio.
                val lp = layoutParams as FrameLayout.LayoutParams
                lp.width = DimenUtils.dpToPx(this.context, 18f)
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                layoutParams = lp
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
            }

            setNotificationDotStyle {
                val dotLp = layoutParams as ViewGroup.MarginLayoutParams
                dotLp.topMargin = 0
                dotLp.marginEnd = DimenUtils.dpToPx(this.context, 4f)
                layoutParams = dotLp
            }
        }

        carousel.setTitleStyle {
            // Removes the font's extra top and bottom padding, so the title's height fits its text
            // more closely.
            includeFontPadding = false
            typeface = ResourcesCompat.getFont(this.context, R.font.roboto_regular)
        }

        carousel.setCarouselStyle {
            // Turns off the overscroll glow at both ends of the carousel.
            overScrollMode = View.OVER_SCROLL_NEVER

            val horizontalPadding = resources.getDimensionPixelSize(R.dimen.main_content_horizontal_padding)
            val itemPadding = DimenUtils.dpToPx(this.context, 14f)

            // Subtracts an assumed 14dp item inset from the content padding. For example, with
            // 20dp of horizontal padding the start padding becomes 6dp. The 14dp item inset then
            // brings the first item to 20dp, lined up with the title container.
            setPaddingRelative(horizontalPadding - itemPadding, paddingTop, paddingEnd, paddingBottom)

            setBackgroundResource(R.drawable.trumpet_carousel_divider)
        }
    }
}
