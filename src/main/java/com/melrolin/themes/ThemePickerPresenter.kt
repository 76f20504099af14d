/*
 * Lets the user pick an app theme, but only premium members can apply one. Each public select
 * method passes a Theme to themeSelected. That method either stores the theme and restarts the
 * app, or sends non-members to the upgrade screen. Restarting the main activity in a cleared task
 * makes the whole UI reload with the new theme.
 */
package com.melrolin.themes

import android.content.Context
import android.content.Intent

import com.melrolin.Melrolin
import com.melrolin.premium.MembershipUtils
import com.melrolin.premium.PremiumHelper
import com.melrolin.settings.PrefUtils

class ThemePickerPresenter(val context: Context) {

    /**
     * Maps each Theme to the string stored in preferences. The stored value comes from these
     * strings, not from the enum's names or order.
     */
    private fun applyTheme(theme: Theme) {
        when (theme) {
            Theme.CLASSIC -> PrefUtils.setAppTheme(context, "classic")
            Theme.CLASSIC_LIGHT -> PrefUtils.setAppTheme(context, "classic_light")
            Theme.PODCAST_AND_WINE -> PrefUtils.setAppTheme(context, "podcast_and_wine")
            Theme.FORMAL -> PrefUtils.setAppTheme(context, "formal")
            Theme.LUNAR -> PrefUtils.setAppTheme(context, "lunar")
            Theme.EMPIRE -> PrefUtils.setAppTheme(context, "empire")
            Theme.GRAPHITE -> PrefUtils.setAppTheme(context, "graphite")
            Theme.BEACH -> PrefUtils.setAppTheme(context, "beach")
            Theme.MINT -> PrefUtils.setAppTheme(context, "mint")
        }
        val intent = Intent(context, Melrolin::class.java)
        // CLEAR_TASK only works together with NEW_TASK. With both flags, every existing activity
        // is finished, so no screen keeps the old theme. NEW_TASK also allows starting from a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun themeSelected(theme: Theme) {
        if (MembershipUtils.isPremiumMember(context)) {
            applyTheme(theme)
        } else {
            PremiumHelper.showUpgradeScreen(context)
        }
    }

    fun selectBeachTheme() {
        themeSelected(Theme.BEACH)
    }

    fun selectClassicLightTheme() {
        themeSelected(Theme.CLASSIC_LIGHT)
    }

    fun selectClassicTheme() {
        themeSelected(Theme.CLASSIC)
    }

    fun selectEmpireTheme() {
        themeSelected(Theme.EMPIRE)
    }

    fun selectFormalTheme() {
        themeSelected(Theme.FORMAL)
    }

    fun selectGraphiteTheme() {
        themeSelected(Theme.GRAPHITE)
    }

    fun selectLunarTheme() {
        themeSelected(Theme.LUNAR)
    }

    fun selectMintTheme() {
        themeSelected(Theme.MINT)
    }

    fun selectPodcastAndWineTheme() {
        themeSelected(Theme.PODCAST_AND_WINE)
    }

    private enum class Theme {
        CLASSIC,
        CLASSIC_LIGHT,
        EMPIRE,
        PODCAST_AND_WINE,
        BEACH,
        MINT,
        GRAPHITE,
        FORMAL,
        LUNAR;
    }
}
