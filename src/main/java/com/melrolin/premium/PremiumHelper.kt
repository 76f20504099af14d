package com.melrolin.premium

import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.melrolin.settings.PrefUtils

/**
 * This class is responsible for controlling whether we show the Premium screen to the user,
 * based on specific conditions and display rules.
 */
object PremiumHelper {

    @JvmStatic
    fun showUpgradePromptAppOpened(context: Context): Boolean {
        // The upgrade screen should be displayed during app launch, following specific rules.
        // 1. For the first time after the user has opened the app for the 2nd time.
        // 2. A second time following a 3-day wait period, starting from the initial display.
        // 3. A third time after an additional 5-day wait period, from the second display.
        // 4. A final time, 8 days after the last instance was shown.
        // 5. After this point, the upgrade prompt screen should be shown every 30 days,
        //    continuing indefinitely, with the "X days" countdown resetting after each occurrence.
        val premiumPromoAfterAppOpenDisplayCount =
            PrefUtils.getPremiumPromoAfterAppOpenDisplayCount(context)

        val showUpgradeScreen = canShowUpgradePromptAfterAppOpen(
            isPremiumUser = MembershipUtils.isPremiumMember(context),
            appLaunchesCount = PrefUtils.getAppLaunchesCount(context),
            promptAfterAppOpenDisplayCount = premiumPromoAfterAppOpenDisplayCount,
            lastPromptAfterAppOpenDisplayTimestamp = PrefUtils.getPremiumPromoAfterAppOpenDisplayTimestamp(
                context
            )
        )
        // Count and timestamp are saved before the screen opens, so the next check measures from
        // this display.
        if (showUpgradeScreen) {
            PrefUtils.setPremiumPromoAfterAppOpenDisplayCount(
                context,
                premiumPromoAfterAppOpenDisplayCount + 1
            )
            PrefUtils.setPremiumPromoAfterAppOpenDisplayTimestamp(
                context,
                System.currentTimeMillis()
            )
            showUpgradeScreen(context)
        }
        return showUpgradeScreen
    }

    @JvmStatic
    fun showUpgradeScreen(context: Context) {
        // A plain request is never marked as coming from the subscriptions engine or from
        // onboarding.
        showUpgradeScreen(context, isSubscriptionsEngineTriggered = false)
    }

    /**
     * Shows the Premium upgrade screen following onboarding completion on first app launch.
     *
     * @param context The Android context.
     * @return `true` if the upgrade prompt was shown, `false` otherwise.
     */
    @JvmStatic
    fun showUpgradeScreenAfterOnboarding(context: Context): Boolean {
        // Premium members never see the post-onboarding screen.
        if (MembershipUtils.isPremiumMember(context)) {
            return false
        }

        // Show onboarding on the app's first launch.
        return if (PrefUtils.getAppLaunchesCount(context) == 1) {
            showUpgradeScreen(context, isSubscriptionsEngineTriggered = false, fromOnboarding = true)
            true
        } else {
            false
        }
    }

    /**
     * Determines if the upgrade prompt can be displayed when the app is reopened based on specific
     * conditions.
     *
     * @param isPremiumUser Indicates whether the user is a premium subscriber.
     * @param appLaunchesCount The total number of times the app has been launched.
     * @param promptAfterAppOpenDisplayCount The number of times the prompt has been shown after
     *  the app was opened.
     * @param lastPromptAfterAppOpenDisplayTimestamp The timestamp (in milliseconds) of the last
     *  time the prompt was displayed after the app was opened.
     *
     * @return `true` if the upgrade prompt should be shown, `false` otherwise.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canShowUpgradePromptAfterAppOpen(
        isPremiumUser: Boolean,
        appLaunchesCount: Int,
        promptAfterAppOpenDisplayCount: Int,
        lastPromptAfterAppOpenDisplayTimestamp: Long,
    ): Boolean {
        // Premium users never get the prompt, whatever the counts.
        if (isPremiumUser) return false

        val timeSinceLastPrompt = when (lastPromptAfterAppOpenDisplayTimestamp) {
            // A timestamp of 0 means no prompt has been shown yet, so elapsed days count as 0.
            0L -> 0 // No prompt has been displayed yet
            else -> {
                // Whole days truncate toward zero, so 2 days 23 hours counts as 2 and fails the
                // 3-day gate.
                val timeElapsed = System.currentTimeMillis() - lastPromptAfterAppOpenDisplayTimestamp
                (timeElapsed / (1000 * 60 * 60 * 24)) // Days since last prompt
            }
        }.toInt()

        // On exactly the second launch this is true whatever the display count or elapsed time. A
        // display count of 0 or 4 and above uses the 30-day rule.
        return appLaunchesCount >= 2 && when (appLaunchesCount) {
            2 -> true // Show on 2nd launch

            else -> when (promptAfterAppOpenDisplayCount) {
                1 -> timeSinceLastPrompt >= 3 // 2nd display: At least 3 days after the initial display
                2 -> timeSinceLastPrompt >= 5 // 3rd display: At least 5 days after 2nd display
                3 -> timeSinceLastPrompt >= 8 // 4th display: At least 8 days after 3rd display
                // 5th+ displays: Every 30 days
                else -> timeSinceLastPrompt >= 30
            }
        }
    }

    /**
     * Shows the premium upgrade screen to the user.
     *
     * @param context The Android context used to start the activity.
     */
    @JvmStatic
    fun showUpgradeScreen(context: Context, isSubscriptionsEngineTriggered: Boolean) {
        showUpgradeScreen(context, isSubscriptionsEngineTriggered, fromOnboarding = false)
    }

    @JvmStatic
    fun showUpgradeScreen(context: Context, isSubscriptionsEngineTriggered: Boolean, fromOnboarding: Boolean) {
        val intent = Intent(context, PremiumUpgradeActivity::class.java).apply {
            // This lets the screen start from a non-Activity context such as the application
            // context. Android refuses to start an activity from such a context without this flag.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The extra keys are plain string literals, so the receiving activity must read the
            // same names.
            putExtra("ARG_IS_SUBSCRIPTIONS_ENGINE_TRIGGERED", isSubscriptionsEngineTriggered)
            putExtra("ARG_FROM_ONBOARDING", fromOnboarding)
        }
        context.startActivity(intent)
    }

}
