package com.melrolin.config

import android.content.Context

import com.melrolin.blacklist.FeedsBlacklistManager

/**
 * The app's remote settings. No remote config service is reached from this build, so the
 * defaults below are the active values from init on.
 */
object RemoteConfig {

    interface InitializationOneTimeListener {
        fun fetchedAndActivated()
    }

    private val listeners = mutableListOf<InitializationOneTimeListener>()

    @Volatile
    private var ready = false

    /** The plans the upgrade screen offers: the yearly plan first, then the monthly one. */
    private const val DEFAULT_SUBSCRIPTION_CONFIG = """{"title":"Go Premium","description":"No ads, all themes and locked downloads.","purchaseButton":"Continue","options":[{"productId":"melrolin_play_annual","badge":"Best value","title":"Yearly","description":"Billed once a year"},{"productId":"melrolin_play_monthly","title":"Monthly","description":"Billed every month"}]}"""

    var emailCollectionSubscriptionEnabled: Boolean = true
        private set
    var emailCollectionSubscriptionKeyboardOpen: Boolean = false
        private set
    var emailCollectionSessionsEnabled: Boolean = false
        private set
    var emailCollectionAppSessions: Long = 3
        private set
    var emailCollectionSessionsKeyboardOpen: Boolean = false
        private set
    var emailCollectionSessionsShowAsDialog: Boolean = true
        private set
    var subscriptionsEngineConfiguration: String = ""
        private set
    /** Comma-separated parts of feed addresses that may not be subscribed (none by default). */
    var feedsBlacklist: String = ""
        private set

    @JvmStatic
    fun init(context: Context) {
        FeedsBlacklistManager.initialize(context, feedsBlacklist)
        val pending: List<InitializationOneTimeListener>
        synchronized(this) {
            ready = true
            pending = listeners.toList()
            listeners.clear()
        }
        pending.forEach { it.fetchedAndActivated() }
    }

    @JvmStatic
    fun isReady(): Boolean = ready

    @JvmStatic
    fun addInitializationOneTimeListener(listener: InitializationOneTimeListener) {
        synchronized(this) {
            if (!ready) {
                listeners.add(listener)
                return
            }
        }
        listener.fetchedAndActivated()
    }

    @JvmStatic
    fun getSubscriptionConfig(): String = DEFAULT_SUBSCRIPTION_CONFIG

    @JvmStatic
    fun isPrestitialEnabled(): Boolean = false

    @JvmStatic
    fun showTrumpetButtonSettings(): Boolean = false

    @JvmStatic
    fun showTrumpetCarouselHome(): Boolean = false

    @JvmStatic
    fun getShowReviewPrePrompt(): Boolean = true
}
