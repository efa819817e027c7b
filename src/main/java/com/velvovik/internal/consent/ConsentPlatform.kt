/*
 * Base for a consent dialog implementation that the manager runs as a Runnable. run() decides
 * whether and where to present. An activity-required session fails with 12 when its Activity is
 * missing or finishing. A borrowed session waits instead, and skips presenting when other content
 * or an ad Activity is on top. Subclasses supply getStatus and present, and report outcomes
 * through reportStatus, which forwards to the manager's onPlatformStatus. onActivityDestroyed and
 * onActivityResumed rebind a borrowed session to a new Activity and run it again.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.ContentManager
import com.velvovik.internal.services.ServiceLocator
import com.cleversolutions.ads.ConsentFlow

abstract class ConsentPlatform : Runnable {

    private var listener: ConsentFlow.OnDismissListener? = null
    private var activity: Activity? = null
    private var platformName: String? = null
    private var activityRequired: Boolean = false

    var isForced: Boolean = false

    /**
     * Final, so every subclass goes through the same Activity checks before present is called.
     */
    final override fun run() {
        val activity = this.activity
        if (activity == null || activity.isFinishing) {
            if (activityRequired) {
                reportStatus(12)
            } else {
                if (ServiceLocator.isDebugMode()) {
                    Log.println(
                        Log.DEBUG, "CAS.AI", "Consent Flow:"+
                                " Waiting for the Activity"
                    )
                }
            }
            // The waiting case returns without reporting anything. onActivityResumed later
            // supplies an Activity and calls run again.
            return
        }

        // Only borrowed sessions yield to other content, because a caller-supplied Activity was
        // chosen explicitly.
        if (!activityRequired) {
            if (ContentManager.getShowingContent() != null || activity.javaClass.name ==
                "com.google.android.gms.ads.AdActivity"
            ) {
                // Other content or an ad Activity is on top
                return
            }
        }

        if (ServiceLocator.isDebugMode()) {
            Log.println(
                Log.DEBUG, "CAS.AI", "Consent Flow:" +
                        " Present on: ${activity.javaClass.name}"
            )
        }

        present(activity)
    }

    abstract fun getStatus(): Int

    abstract fun present(activity: Activity)

    fun getActivity(): Activity? = activity

    fun getListener(): ConsentFlow.OnDismissListener? = listener

    fun getPlatformName(): String? = platformName

    fun isActivityRequired(): Boolean = activityRequired

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun setPlatformName(platformName: String?) {
        this.platformName = platformName
    }

    fun setActivityRequired(required: Boolean) {
        activityRequired = required
    }

    fun setListener(listener: ConsentFlow.OnDismissListener?) {
        this.listener = listener
    }

    open fun reportStatus(errorCode: Int) {
        ServiceLocator.getConsentManager().onPlatformStatus(this, errorCode)
    }

    fun onActivityDestroyed(activity: Activity) {
        if (activity == this.activity) {
            // Reports 14 first. The manager ends an activity-required session on it, but ignores
            // it for a borrowed one, which then continues on the replacement Activity below.
            reportStatus(14)
            val replace = ServiceLocator.getContextService().activityOrNull
            if (!activityRequired && replace != null && activity != replace) {
                this.activity = replace
                run()
            }
        }
    }

    fun onActivityResumed(activity: Activity) {
        // Only borrowed sessions follow a newly resumed Activity. Resuming the same Activity again
        // does nothing.
        if (!activityRequired && activity != this.activity) {
            this.activity = activity
            run()
        }
    }
}
