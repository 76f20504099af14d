// Stand-in for the maker's email-collection module (its manager, not served): decides whether an email
// screen is due and shows it as a plain dialog (email field, consent box,
// submit / close). A screen is due only for users with ads (not ad-free) who have not yet given an email;
// the sessions and onboarding screens come at most once each. State is kept in the app's SharedPreferences.
package com.torverel.emailcollection

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.torverel.emailcollection.analytics.AnalyticsListener
import com.torverel.emailcollection.config.EmailCollectionConfig

class EmailCollectionManager private constructor(context: Context) {

    interface Listener {
        fun onEmailSubmitted(email: String, optedInToPersonalization: Boolean, viaDiscountOffer: Boolean)
        fun onClosed()
    }

    companion object {
        private var instance: EmailCollectionManager? = null

        private const val KEY_SUBMITTED = "email_submitted"
        private const val KEY_SESSIONS_SHOWN = "sessions_popup_shown"
        private const val KEY_ONBOARDING_SHOWN = "onboarding_popup_shown"

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            if (instance == null) instance = EmailCollectionManager(context.applicationContext)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): EmailCollectionManager = instance ?: throw IllegalStateException("email collection not initialized")
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("email_collection", Context.MODE_PRIVATE)
    private var analytics: AnalyticsListener? = null
    private val listeners = mutableListOf<Listener>()

    fun setAnalyticsListener(listener: AnalyticsListener) {
        analytics = listener
    }

    private fun submitted() = prefs.getBoolean(KEY_SUBMITTED, false)

    /** The discount offer is due for a user with ads who has given no email yet. */
    fun shouldShowDiscountOffer(isAdFree: Boolean): Boolean = !isAdFree && !submitted()

    /** The sessions popup is due once the app has had more sessions than are to be skipped. */
    fun shouldShowSessionsPopup(sessionsToSkip: Long, currentSessions: Long, isAdFree: Boolean): Boolean =
        !isAdFree && !submitted() && !prefs.getBoolean(KEY_SESSIONS_SHOWN, false) && currentSessions > sessionsToSkip

    fun shouldShowOnboardingPopup(isAdFree: Boolean): Boolean = !isAdFree && !submitted() && !prefs.getBoolean(KEY_ONBOARDING_SHOWN, false)

    @Synchronized
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Shows the discount offer. */
    fun showDiscountOffer(activity: FragmentActivity, config: EmailCollectionConfig) {
        show(activity, config, "discount_offer", viaDiscountOffer = true)
    }

    /** Shows the popup tied to app sessions. */
    fun showSessionsPopup(activity: FragmentActivity, config: EmailCollectionConfig, showAsDialog: Boolean) {
        prefs.edit().putBoolean(KEY_SESSIONS_SHOWN, true).apply()
        show(activity, config, "sessions", viaDiscountOffer = false)
    }

    /** Shows the onboarding popup. */
    fun showOnboardingPopup(activity: FragmentActivity, config: EmailCollectionConfig) {
        prefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, true).apply()
        show(activity, config, "onboarding", viaDiscountOffer = false)
    }

    private fun track(event: String, screen: String) {
        analytics?.trackEvent(event, Bundle().apply { putString("screen", screen) })
    }

    private fun show(activity: FragmentActivity, config: EmailCollectionConfig, screen: String, viaDiscountOffer: Boolean) {
        val style = config.style
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(style.pageBackgroundColor)
            setPadding(32, 32, 32, 32)
        }
        content.addView(ImageView(activity).apply { setImageResource(style.mainImageResource) })
        content.addView(TextView(activity).apply {
            text = if (viaDiscountOffer) "Get a discount on Premium" else "Stay in touch"
            setTextColor(style.titleTextColor)
        })
        val email = EditText(activity).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setTextColor(style.titleTextColor)
            setHintTextColor(style.labelTextColor)
        }
        content.addView(email)
        val consent = CheckBox(activity).apply {
            text = "Personalized offers"
            setTextColor(style.labelTextColor)
        }
        content.addView(consent)
        content.addView(TextView(activity).apply {
            text = config.legal.privacyUrl
            setTextColor(style.privacyPolicyTextColor)
        })

        val dialog = AlertDialog.Builder(activity)
            .setView(content)
            .setPositiveButton("Submit", null)
            .setNegativeButton("Close", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val address = email.text.toString().trim()
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    email.error = "Enter a valid email"
                    return@setOnClickListener
                }
                prefs.edit().putBoolean(KEY_SUBMITTED, true).apply()
                track("email_collection_submitted", screen)
                synchronized(this) { listeners.toList() }.forEach {
                    it.onEmailSubmitted(address, consent.isChecked, viaDiscountOffer)
                }
                dialog.dismiss()
            }
        }
        dialog.setOnDismissListener {
            synchronized(this) { listeners.toList() }.forEach { it.onClosed() }
        }
        if (style.keyboardOpenOnShow) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        track("email_collection_shown", screen)
        dialog.show()
    }
}
