/*
 * Keeps the application Context and the foreground Activity. setContext seeds both, and the
 * lifecycle callbacks it registers then move the Activity on resume and clear it on destroy,
 * passing both events on to the consent platform.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Knows the app's Context and keeps the foreground Activity current through the Activity lifecycle
 * callbacks, which it also hands to the active consent platform.
 */
class ContextService : Application.ActivityLifecycleCallbacks {

    var contextOrNull: Context? = null
        private set
    var activityOrNull: Activity? = null
        private set

    val context: Context
        get() = contextOrNull ?: throw IllegalStateException("The library has no Context yet")

    /**
     * Registration happens only when the application Context changes, so repeated calls don't add
     * the callbacks twice; a new Context drops the old Activity.
     */
    fun setContext(context: Context) {
        val app = context.applicationContext
        if (app != contextOrNull) {
            (app as? Application)?.registerActivityLifecycleCallbacks(this)
            contextOrNull = app
            activityOrNull = null
        }
        if (context is Activity) activityOrNull = context
    }

    override fun onActivityResumed(activity: Activity) {
        activityOrNull = activity
        ServiceLocator.getConsentManager().getPlatform()?.onActivityResumed(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked Activity is cleared, so destroying a background one keeps the
        // foreground reference.
        if (activityOrNull == activity) activityOrNull = null
        ServiceLocator.getConsentManager().getPlatform()?.onActivityDestroyed(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
