/*
 * Starts the SDK with the application and keeps it pointed at the activity in front by handing
 * each resumed activity to PlatformHelper. The registered callbacks stay for the application's
 * lifetime, so every call of initializeIvory adds another set. The consent members only report a
 * fixed state and run the callback.
 */
package com.melrolin.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper

/**
 * Starts the Ivory SDK and answers the consent questions the app asks before using analytics or ads.
 */
object IvoryHelper {

    /**
     * No consent has been collected on this device, so crash and performance reports stay off.
     */
    @JvmStatic
    var hasPerformanceConsent: Boolean = false
        /**
         * Only this object can change the value.
         */
        private set

    @JvmStatic
    fun initializeIvory(application: Application) {
        Ivory_Java.Instance.Initialize(application)
        // The SDK's promos are shown over the activity in front.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Only a resume updates the activity. Pausing, stopping or destroying it leaves
                // the last one set.
                PlatformHelper.Instance.SetActivity(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * The modules are already initialized in initializeIvory and no consent form is shown, so the
     * callback runs at once.
     */
    @JvmStatic
    fun requestConsentAndInitializeModules(onDone: () -> Unit) {
        onDone()
    }
}
