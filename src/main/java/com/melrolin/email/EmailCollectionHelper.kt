/*
 * Connects an email-collection library to the app's analytics and user profile, and decides when
 * each of its three capture screens is shown. `initialize` sends the library's analytics events to
 * `AnalyticsHelper`. Each `maybeShow…` method checks its conditions and registers a listener that
 * removes itself when the screen closes. It then asks the shared `EmailCollectionManager` to show
 * the screen, using a config built by `getEmailCollectionConfig`. Every submitted email goes
 * through `uploadCollectedEmail`, which writes it to the Ivory user profile and refreshes the user
 * information.
 */
package com.melrolin.email

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.R
import com.melrolin.ads.AdsEngine
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.config.RemoteConfig
import com.melrolin.premium.PremiumHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper
import com.torverel.emailcollection.EmailCollectionManager
import com.torverel.emailcollection.analytics.AnalyticsListener
import com.torverel.emailcollection.config.EmailCollectionConfig

object EmailCollectionHelper {
    
    /**
     * Initializes the manager with the context first, then installs a listener that passes each
     * event name and optional bundle to `AnalyticsHelper.logEvent` unchanged.
     */
    @JvmStatic
    fun initialize (context : Context) {
        EmailCollectionManager.initialize(context)
        EmailCollectionManager.getInstance().setAnalyticsListener(object : AnalyticsListener {
            override fun trackEvent(event: String, params: Bundle?) {
                AnalyticsHelper.logEvent(event, params)
            }
        })
    }
    
    /**
     * Shows the discount offer only when four things hold: the remote flag is on, the activity is
     * neither destroyed nor finishing, the library's `shouldShowDiscountOffer` agrees given the
     * ad-free state, and the upgrade screen has been displayed at least twice. For example, a
     * display count of 1 shows nothing, while a count of 2 shows the offer if the library allows
     * it.
     */
    @JvmStatic
    fun maybeShowDiscountOffer(activity: FragmentActivity){
        if (!RemoteConfig.emailCollectionSubscriptionEnabled || activity.isDestroyed || activity.isFinishing) return
        
        // Computed before the library is asked, but both conditions must be true in the check
        // below.
        val shouldShowByLaunchCount = PrefUtils.getUpgradeScreenDisplayCount(activity) >= 2
        
        if (EmailCollectionManager.getInstance().shouldShowDiscountOffer(AdsEngine.isAdFree(activity)) && shouldShowByLaunchCount ) {
            val onSubmittedEmailListener = object : EmailCollectionManager.Listener {
                override fun onEmailSubmitted(
                    email: String,
                    optedInToPersonalization: Boolean,
                    viaDiscountOffer: Boolean
                ){
                    uploadCollectedEmail(email, optedInToPersonalization)
                    // Only a submission made through the discount offer advances the subscriptions
                    // engine to its next discount and opens the upgrade screen again. The activity
                    // is checked a second time because the callback runs after the screen was
                    // shown, when the activity may already be finishing.
                    if (viaDiscountOffer) {
                        SubscriptionsEngineHelper.forceSwitchToNextDiscount()
                        if (!activity.isDestroyed && !activity.isFinishing)
                            PremiumHelper.showUpgradeScreen(activity)
                    }
                }
                
                override fun onClosed() {
                    // Each listener passes itself to `removeListener` on close, the same object that
                    // was given to `addListener` before the screen was requested.
                    EmailCollectionManager.getInstance().removeListener(this)
                }
            }
            EmailCollectionManager.getInstance().addListener(onSubmittedEmailListener)
            // Setting `discountOffer = true` only switches the main image in the style; the remote
            // config decides whether the keyboard opens.
            EmailCollectionManager.getInstance().showDiscountOffer(activity, getEmailCollectionConfig(discountOffer = true, keyboardOpen = RemoteConfig.emailCollectionSubscriptionKeyboardOpen))
        }
    }
    
    /**
     * The library makes the decision from the remote-configured number of sessions to skip, the
     * current launch count and the ad-free state. This method only adds the remote flag check and
     * the activity lifecycle check.
     */
    @JvmStatic
    fun maybeShowInAppPopupTiedToSessions(activity: FragmentActivity){
        if (!RemoteConfig.emailCollectionSessionsEnabled || activity.isDestroyed || activity.isFinishing) return
        
        val acceptableSessionsToSkip = RemoteConfig.emailCollectionAppSessions
        // `GetValueLong` returns a nullable value; the `!!` below throws a NullPointerException if
        // the launch-count metric is null.
        val currentAppSessions = Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
        
        if (EmailCollectionManager.getInstance().shouldShowSessionsPopup(acceptableSessionsToSkip, currentAppSessions!!, AdsEngine.isAdFree(activity))) {
            val onSubmittedEmailListener = object : EmailCollectionManager.Listener {
                override fun onEmailSubmitted(
                    email: String,
                    optedInToPersonalization: Boolean,
                    viaDiscountOffer: Boolean
                ){
                    uploadCollectedEmail(email, optedInToPersonalization)
                }
                
                override fun onClosed() {
                    EmailCollectionManager.getInstance().removeListener(this)
                }
            }
            EmailCollectionManager.getInstance().addListener(onSubmittedEmailListener)
            // The third argument is a remote-config flag that is passed straight to the library
            // and chooses between dialog presentation and the alternative the library provides.
            EmailCollectionManager.getInstance().showSessionsPopup(activity, getEmailCollectionConfig(keyboardOpen = RemoteConfig.emailCollectionSessionsKeyboardOpen), RemoteConfig.emailCollectionSessionsShowAsDialog)
        }
    }
    
    /**
     * Unlike the other two screens, this one has no remote-config switch. The library's answer and
     * the activity state decide, and the keyboard is always set to open when the screen appears.
     */
    @JvmStatic
    fun maybeShowOnboardingPopup(activity: FragmentActivity){
        // The library is asked first; the lifecycle checks are evaluated only when it returns
        // true.
        if (EmailCollectionManager.getInstance().shouldShowOnboardingPopup(AdsEngine.isAdFree(activity)) && !activity.isDestroyed && !activity.isFinishing) {
            val onSubmittedEmailListener = object : EmailCollectionManager.Listener {
                override fun onEmailSubmitted(
                    email: String,
                    optedInToPersonalization: Boolean,
                    viaDiscountOffer: Boolean
                ){
                    uploadCollectedEmail(email, optedInToPersonalization)
                }
                
                override fun onClosed() {
                    EmailCollectionManager.getInstance().removeListener(this)
                }
            }
            EmailCollectionManager.getInstance().addListener(onSubmittedEmailListener)
            EmailCollectionManager.getInstance().showOnboardingPopup(activity, getEmailCollectionConfig(keyboardOpen = true))
        }
        
    }

    /**
     * `discountOffer` changes only which main image is used, and `keyboardOpen` goes straight into
     * the style. All the other colours and drawables are the same for every screen.
     */
    private fun getEmailCollectionConfig(discountOffer: Boolean = false, keyboardOpen: Boolean = false): EmailCollectionConfig {
        val style = EmailCollectionConfig.Style(
            pageBackgroundColor = Color.BLACK,
            titleTextColor = Color.WHITE,
            labelTextColor = Color.parseColor("#9A9A9A"),
            arcImageResource = R.drawable.email_collection_arch,
            buttonPrimaryColor = Color.parseColor("#FFD700"),
            buttonPrimaryImageResource = R.drawable.email_collection_submit_button_active,
            buttonSecondaryColor = Color.WHITE,
            buttonSecondaryTextColor = Color.parseColor("#545454"),
            privacyPolicyTextColor = Color.WHITE,
            mainImageResource = if (discountOffer) R.drawable.email_collection_discount_image else R.drawable.email_collection_main_image,
            keyboardOpenOnShow = keyboardOpen
        )
        // terms of use URL, privacy policy URL, upgrade plan flag
        val legal = EmailCollectionConfig.Legal(
            "https://publisher.example/terms-of-service",
            Ivory_Java.ConsentHelper.GetPrivacyPolicyURL(),
            SubscriptionsEngineHelper.getUpgradePlan()?.isDiscountActive() ?: false
        )
        // The third `Legal` value is false when the subscriptions engine has no upgrade plan, and
        // otherwise reflects whether that plan has a discount active.
        return EmailCollectionConfig(style, legal)
    }
    
    /**
     * Writes the email and the personalization choice exactly as given, and always records send
     * consent as true. The profile fields are set before `RefreshUserInformation`, so the refresh
     * sees the new values.
     */
    private fun uploadCollectedEmail(email : String, optedInToPersonalization : Boolean) {
        Ivory_Java.Instance.UserProfile.SetUserEmail(email)
        Ivory_Java.Instance.UserProfile.SetUserEmailConsent(optedInToPersonalization)
        Ivory_Java.Instance.UserProfile.SetUserEmailSendConsent(true)
        Ivory_Java.Instance.SURUS.RefreshUserInformation()
    }
}
