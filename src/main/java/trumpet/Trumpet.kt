/*
 * Runs a process-wide promo feature: one shared instance holds the app description, analytics and
 * ads providers, fetches global config and promos on a background executor, and reports results to
 * registered listeners on the main thread. setUp must run before most other methods, because it
 * fills the lateinit app and analyticsWrapper, starts a config fetch and hooks activity lifecycle
 * callbacks. Promo loading flows refreshPromos, then loadPromos, then refreshPromosSync and
 * PromoFetcher, then a loaded or failed event chosen by whether PromoCache holds promos.
 */
package trumpet

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity
import trumpetads.AdsProvider
import trumpetanalytics.AnalyticsProvider
import analytics.AnalyticsWrapper
import com.torverel.trumpet.model.ActionType
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.GlobalConfig
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.ui.expanded.ExpandedScreen
import com.torverel.trumpet.ui.newsfeed.NewsfeedScreen
import cta.CtaActionHandler
import data.ConfigFetcher
import data.NotificationBadge
import data.PromoCache
import data.PromoFetcher
import java.util.Collections
import source.PromoSource
import util.AppExecutors
import util.EnvironmentOverride
import util.SettingsScreen

class Trumpet(val context: Context) {

  /**
   * Counts activities started but not yet stopped, so a change from 0 to 1 marks the app entering
   * the foreground.
   */
  private var startedActivityCount: Int = 0
  /**
   * Set at each stop, so the next start can tell a configuration restart from a real return to the
   * foreground.
   */
  private var changingConfigurations: Boolean = false
  /**
   * Synchronized because listeners may be added or removed from any thread while dispatch copies
   * the list on the main thread.
   */
  private val listeners: MutableList<EventsListener> = Collections.synchronizedList(mutableListOf())
  /**
   * Used only when EnvironmentOverride returns null; setUp replaces it.
   */
  private var environment: Environment = Environment.PRODUCTION

  /**
   * Reading this or app before setUp throws UninitializedPropertyAccessException; openPromo and
   * setSubscriber depend on them.
   */
  lateinit var analyticsWrapper: AnalyticsWrapper
  lateinit var adsProvider: AdsProvider
  lateinit var app: App
  var identifier: String? = null
    private set
  var sessionToken: String? = null
    private set
  /**
   * Written from the background thread by fetchConfig, so readers see DEFAULT until the first
   * fetch finishes.
   */
  var globalConfig: GlobalConfig = GlobalConfig.DEFAULT
    private set

  /**
   * Every callback has an empty default, so implementers override only what they need; all are
   * invoked on the main thread through emitEvent.
   */
  interface EventsListener {
    // Promos
    fun onPromosLoaded() {}

    fun onPromosFailedToLoad() {}

    // Notification Badge
    fun onNotificationBadgeDisplayed() {}

    fun onNotificationBadgeDismissed() {}

    // Carousel
    fun onCarouselDisplayed() {}

    fun onCarouselEmptyState() {}

    // Expanded Screen
    fun onExpandedScreenDisplayed() {}

    fun onExpandedScreenDismissed() {}

    // Newsfeed Screen
    fun onNewsfeedDisplayed() {}

    fun onNewsfeedDismissed() {}

    fun onNewsfeedEmptyState() {}
  }

  fun setUp(
    application: Application,
    app: App,
    analyticsProvider: AnalyticsProvider,
    adsProvider: AdsProvider,
    environment: Environment = Environment.PRODUCTION
  ) {
    // app is assigned before the background fetch starts, because fetchConfig reads it.
    this.app = app
    analyticsWrapper = AnalyticsWrapper(
      analyticsProvider,
      app
    )
    this.adsProvider = adsProvider
    this.environment = environment

    fetchConfigInBackground(context = application)
    registerActivityCallbacks(application = application)
  }

  private fun registerActivityCallbacks(application: Application) {
    application.registerActivityLifecycleCallbacks(
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(
          activity: Activity,
          savedInstanceState: Bundle?
        ) {
        }

        // Going from A to B stops A only after B starts, so the count goes 1, 2, 1 and never
        // refreshes. On rotation, A stops with isChangingConfigurations true, the count hits 0,
        // and the new A brings it back to 1 without a refresh.
        override fun onActivityStarted(activity: Activity) {
          // only refresh promos when the app enters the foreground
          if (++startedActivityCount == 1) {
            // only refresh if there isn't an active configuration change
            if (!changingConfigurations) {
              refresh(context = activity)
            }
          }
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
          changingConfigurations = activity.isChangingConfigurations

          startedActivityCount--
        }

        override fun onActivitySaveInstanceState(
          activity: Activity,
          outState: Bundle
        ) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
      }
    )
  }

  private fun fetchConfigInBackground(context: Context) {
    AppExecutors.backgroundThread.execute {
      fetchConfig(context = context)
    }
  }

  private fun fetchConfig(context: Context) {
    globalConfig = ConfigFetcher.fetch(
      context = context,
      app = app,
      environment = getEnvironment()
    )
  }

  @AnyThread
  fun refresh(context: Context) {
    // Config and promos are fetched as two separate background tasks; the order in which they
    // finish depends on the executor.
    fetchConfigInBackground(context = context)
    refreshPromos()
  }

  @Synchronized
  fun addListener(listener: EventsListener) {
    listeners.add(listener)
  }

  @Synchronized
  fun removeListener(listener: EventsListener) {
    listeners.remove(listener)
  }

  fun setSubscriber(isSubscriber: Boolean) {
    val wasSubscriber = app.isSubscriber
    // App is replaced by a copy. Promos are refetched only on a real change: false to true
    // refreshes, true to true does not.
    app = app.copy(isSubscriber = isSubscriber)
    if (wasSubscriber != isSubscriber) {
      refreshPromos()
    }
  }

  fun isEnabled(): Boolean {
    return NotificationBadge.State.isEnabled(
      context = context
    )
  }

  @AnyThread
  fun refreshPromos() {
    AppExecutors.backgroundThread.execute { loadPromos() }
  }

  @WorkerThread
  fun fetchPromos(): List<Promo> {
    val environment = getEnvironment()

    return PromoFetcher.fetch(
      context = context,
      app = app,
      environment = environment
    )
  }

  fun updateBadge() {
    // Badge state is refreshed first, so isEnabled reads the updated state when it picks the
    // event.
    NotificationBadge.State.refresh(context)
    if (isEnabled()) {
      emitEvent { onNotificationBadgeDisplayed() }
    } else {
      emitEvent { onNotificationBadgeDismissed() }
    }
  }

  fun showSettings(context: Context) {
    SettingsScreen.show(
      context = context
    )
  }

  fun showNewsfeed(
    activity: FragmentActivity,
    placement: String
  ) {
    NewsfeedScreen.Launcher.show(
      activity = activity,
      origin = placement
    )
  }

  fun openPromo(
    activity: FragmentActivity,
    promoId: String,
    placement: String
  ) {
    val promos = PromoCache.promos
    val promo = promos.find { it.id == promoId } ?: return
    // Integer percentage of the promo's place in the cache: index 2 of 5 gives 2*100/5 = 40. The
    // size is at least 1, since the promo was found.
    val position = promos.indexOf(promo) * 100 / PromoCache.promos.size

    // OPEN_EXPANDED actions go to the CTA action handler; any other promo opens in the Expanded Screen
    when (promo.ctaButton?.androidAction?.type) {
      ActionType.OPEN_EXPANDED -> {
        // A tap and a view are both recorded with CAROUSEL as the source. The handler gets the
        // stored application context, not the activity.
        promo.ctaButton?.androidAction?.let { action ->
          CtaActionHandler.perform(
            context = context,
            action = action
          )
          analyticsWrapper.trackPromoTap(
            promo = promo,
            source = PromoSource.CAROUSEL,
            placement = placement
          )
          analyticsWrapper.trackPromoView(
            promo = promo,
            source = PromoSource.CAROUSEL,
            placement = placement,
            position = position
          )
        }
      }
      else -> {
        // Also taken when the promo has no CTA button or action, since the type is then null.
        ExpandedScreen.Launcher.show(
          activity = activity,
          promo = promo,
          source = PromoSource.CAROUSEL,
          origin = placement
        )
      }
    }
  }

  /**
   * Refreshes promos and blocks the calling thread until the operation is completed. If called from
   * the main thread, use [.refreshPromos] instead.
   */
  @WorkerThread
  fun refreshPromosSync() {
    val environment = getEnvironment()

    // The returned list is discarded; loadPromos judges success afterwards by reading
    // PromoCache.promos.
    PromoFetcher.fetch(
      context = context,
      app = app,
      environment = environment
    )
  }

  @Synchronized
  fun emitEvent(event: EventsListener.() -> Unit) {
    // The lock covers only posting to the main executor; listeners run later on the main thread.
    AppExecutors.mainThread.execute { dispatchEvent(event) }
  }

  private fun dispatchEvent(event: EventsListener.() -> Unit) {
    // A copy taken under the list's lock, so listeners added or removed meanwhile do not break the
    // loop.
    for (listener in synchronized(listeners) { listeners.toList() }) {
      event(listener)
    }
  }

  private fun loadPromos() {
    refreshPromosSync()
    // An empty cache after the fetch is reported as a failure.
    if (PromoCache.promos.isNotEmpty()) {
      emitEvent { onPromosLoaded() }
    } else {
      emitEvent { onPromosFailedToLoad() }
    }
  }

  fun getEnvironment(): Environment {
    // A non-null override always wins over the environment given to setUp.
    return EnvironmentOverride.get(context) ?: environment
  }

  companion object {
    /**
     * The stored instance keeps only an application context, never an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private var instance: Trumpet? = null

    @JvmStatic
    @Synchronized
    fun getInstanceOrThrow(): Trumpet {
      // Thrown when neither getOrCreateInstance nor createInstance has run yet.
      if (instance == null) {
        throw RuntimeException("Trumpet was not instantiated. " + "Instantiate the Trumpet " + "singleton by calling MM_Trumpet.instantiate(context: Context) prior to calling this " + "function")
      }
      return instance!!
    }

    @Synchronized
    fun getOrCreateInstance(context: Context): Trumpet {
      if (instance == null) {
        instance = Trumpet(context.applicationContext)
      }
      return instance!!
    }

    @JvmStatic
    @Synchronized
    fun createInstance(context: Context) {
      // Replaces any existing instance outright, dropping its listeners and setup state, so setUp
      // has to be called again on the new one.
      instance = Trumpet(context.applicationContext)
    }
  }
}
