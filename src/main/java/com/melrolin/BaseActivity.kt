/*
 * Base for the app's activities. It applies the theme from preferences, stays registered with the
 * default EventBus from creation to destruction, and keeps a paused flag. Its main-thread event
 * handlers act only while that flag is false, prompting for a rating or checking pending blacklist
 * removals. Other activities show a one-time discount offer on start after the upgrade screen has
 * closed.
 */
package com.melrolin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melrolin.blacklist.FeedsBlacklistManager
import com.melrolin.email.EmailCollectionHelper
import com.melrolin.premium.PremiumUpgradeActivity
import com.melrolin.ratings.AskRateHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.Events
import de.greenrobot.event.EventBus

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set true in onPause and false in onCreate, onResume and onNewIntent, so a registered
     * activity that is in the background ignores bus events.
     */
    var isPaused: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        val isDialogStyle = this is DialogStyleActivity
        // setTheme runs before super.onCreate so the theme is in place when the window and views
        // are built, and dialog-style activities get their own theme variant.
        setTheme(PrefUtils.getAppTheme(applicationContext, isDialogStyle))
        super.onCreate(savedInstanceState)
        // The activity stays registered until onDestroy, so events can still arrive after onPause,
        // and each handler checks isPaused first.
        EventBus.getDefault().register(this)
        isPaused = false
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }


    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: Events.PlaybackStarted) {
        if (!isPaused) {
            AskRateHelper.askRatePlaybackStarted(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isPaused = false
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onStart() {
        super.onStart()

        // The discount offer is shown once after the upgrade screen was closed
        if (this !is PremiumUpgradeActivity && PrefUtils.getFlagUpgradeScreenClosed(this)) {
            // The flag is cleared before the offer is shown, so a later onStart in any activity
            // does not show it again.
            PrefUtils.setFlagUpgradeScreenClosed(this, false)
            EmailCollectionHelper.maybeShowDiscountOffer(this)
        }
    }

    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: Events.SubscribedToSeries) {
        if (!isPaused) {
            AskRateHelper.askRateSubscribedToSeries(this)
        }
    }

    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: Events.DownloadCompleted) {
        if (!isPaused) {
            AskRateHelper.askRateEpisodeDownloaded(this)
        }
    }

    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: Events.EpisodeAddedToStreamPlaylist) {
        if (!isPaused) {
            AskRateHelper.askRateEpisodeAddedToStreamPlaylist(this)
        }
    }

    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: Events.BlacklistedContentUpdated) {
        if (!isPaused) {
            FeedsBlacklistManager.checkPendingContentRemoval(this)
        }
    }
}
