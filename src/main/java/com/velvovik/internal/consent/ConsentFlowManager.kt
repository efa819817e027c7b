/*
 * Runs one consent dialog session at a time. It keeps a pending flow for automatic presentation
 * until remote config arrives, picks a platform, and sends the final status to the caller's
 * dismiss listener. applyConfig copies builder settings into the pending flow. onDataReceived
 * records the platform type and schedules presentFlow. presentFlow builds a platform, stores it as
 * the active one, and either runs it or reports its status at once. Platforms call back
 * onPlatformStatus, which drops stale callbacks, retries, or finishes through reportStatusAsync,
 * notifyStatus and logStatus. While `platform` is non-null, any new presentation is rejected with
 * status 13.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ConfigData
import com.velvovik.internal.LogSource
import com.velvovik.internal.impl.AdsManagerBuilder
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.base.TaskDispatcher
import com.cleversolutions.ads.ConsentFlow

class ConsentFlowManager : LogSource {

    /**
     * Holds the active platform. It is non-null for the length of a session, and onPlatformStatus
     * compares against it to discard callbacks from platforms that are no longer active.
     */
    private var platform: ConsentPlatform? = null
    private var presenting: Boolean = false
    /**
     * Starts as an empty flow so applyConfig has something to copy builder settings into. It is
     * set to null once automatic presentation is used up or disabled; after that, applyConfig and
     * onDataReceived do nothing.
     */
    private var pendingFlow: ConsentFlow? = ConsentFlow()
    /**
     * Holds the platform type from remote config. 0 shows no dialog. 2 picks the UMP platform
     * whenever its class is present, even when no vendor consents are stored.
     */
    private var platformType = 1

    override fun getLogTag(): String = "Consent Flow"

    fun getPlatform(): ConsentPlatform? {
        return platform
    }

    fun applyConfig(builder: AdsManagerBuilder) {
        // Only non-null builder values are copied, so any setting the builder leaves unset keeps
        // the pending flow's own value.
        val flow = pendingFlow ?: return

        val builderFlow = builder.getConsentFlow() ?: return

        if (!builderFlow.isEnabled()) {
            if (ServiceLocator.isDebugMode())
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Auto present disabled")

            // Clearing the pending flow here is what stops onDataReceived from presenting later.
            pendingFlow = null
            return
        }
        if (builderFlow.getDismissListener() != null)
            flow.setDismissListener(builderFlow.getDismissListener())
        if (builderFlow.getActivity() != null)
            flow.setActivity(builderFlow.getActivity())
        if (builderFlow.getPlatformName() != null)
            flow.setPlatformName(builderFlow.getPlatformName())
    }

    fun isPresenting() = presenting

    /**
     * Clears the active platform before notifying, so a new presentFlow can start right away. The
     * listener callback itself is deferred through TaskDispatcher.post.
     */
    private fun reportStatusAsync(errorCode: Int, listener: ConsentFlow.OnDismissListener?) {
        platform = null
        presenting = false
        TaskDispatcher.post {
            notifyStatus(errorCode, this, listener)
        }
    }

    fun onDataReceived(data: ConfigData) {
        // Stored even when no flow is pending, because later manual presentFlow calls read it.
        platformType = data.consentPlatformType
        val flow = pendingFlow ?: return
        // The pending flow is used up before presenting, so a second config delivery cannot
        // present twice.
        pendingFlow = null
        if (!flow.isEnabled()) {
            return
        }
        if (data.consentPlatformType == 0) {
            val listener = flow.getDismissListener()
            // 5 - unavailable, 4 - not required
            logStatus(
                if (ServiceLocator.getSettings().isConsentRequired()) 5
                else 4, listener
            )
            return
        }

        if (ServiceLocator.isDebugMode()) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")
        }
        // Set before the deferred presentFlow runs, so isPresenting already reports true in the
        // meantime.
        presenting = true
        TaskDispatcher.execute {
            presentFlow(flow, false)
        }
    }

    /**
     * forced is copied to the platform. For the UMP platform it makes getStatus return 0, so the
     * form is shown again even when consent was already obtained.
     */
    fun presentFlow(flow: ConsentFlow, forced: Boolean) {
        // Any call, manual or automatic, cancels the pending automatic presentation.
        pendingFlow = null
        if (platform != null) {
            // Another dialog already shown
            logStatus(13, flow.getDismissListener())
            return
        }
        if (platformType == 0) {
            reportStatusAsync(5, null)
            logStatus(
                if (ServiceLocator.getSettings().isConsentRequired()) 5
                else 4,
                flow.getDismissListener()
            )
            return
        }
        // An Activity supplied by the caller makes the session activity-required, and failures on
        // it are final. Without one, the current foreground Activity is borrowed, and the platform
        // may wait for it, retry on it, or move to another Activity.
        var context = flow.getActivity()
        val activityRequired: Boolean
        if (context != null) {
            activityRequired = true
            ServiceLocator.setActivity(context)
        } else {
            activityRequired = false
            context = ServiceLocator.getContextService().activityOrNull
        }
        // Example: with no caller Activity and no foreground Activity, the session still proceeds
        // if the context service holds an application context. Status 12 is reported only when
        // both are missing.
        val app = context?.applicationContext ?: ServiceLocator.getContextService().contextOrNull
        if (app == null) {
            // No UI context
            reportStatusAsync(12, null)
            logStatus(12, flow.getDismissListener())
            return
        }

        // Select called platform
        presenting = true

        // UMP is detected by reflection, so this path still works when that library is not on the
        // classpath.
        var umpSource: Class<*>? = null
        try {
            umpSource = Class.forName("com.google.android.ump.UserMessagingPlatform")
        } catch (_: Throwable) {
        }

        // The simple platform is chosen when UMP is missing, or when the type is not 2 and
        // preferences hold no IAB TCF vendor consents string. An exception from the UMP
        // constructor also falls back to it.
        val platform: ConsentPlatform = when {
            umpSource == null ||
                    (platformType != 2 &&
                            !ConsentPreferences.hasVendorConsents())
            -> {
                if (ServiceLocator.isDebugMode()) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Simple GDPR platform")
                }
                SimpleConsentPlatform()
            }
            else -> {
                if (ServiceLocator.isDebugMode()) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Google User Messaging platform")
                }
                try {
                    ConsentFactory.createPlatform(app)
                } catch (e: Exception) {
                    if (ServiceLocator.isDebugMode()) {
                        Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Simple GDPR platform")
                    }
                    SimpleConsentPlatform()
                }
            }
        }
        platform.isForced = forced
        platform.setListener(flow.getDismissListener())
        platform.setPlatformName(flow.getPlatformName())
        platform.setActivity(context)
        platform.setActivityRequired(activityRequired)
        this.platform = platform

        // A nonzero status ends the session at once without any UI. For UMP this is 3 or 4, when
        // consent is already obtained or not required.
        val code = platform.getStatus()
        if (code == 0) {
            // Status 0 means UI is needed. The platform is a Runnable whose run() checks the
            // Activity and then presents.
            TaskDispatcher.execute(platform)
        } else {
            platform.reportStatus(code)
        }
    }

    fun onPlatformStatus(platform: ConsentPlatform, errorCode: Int) {
        if (this.platform != platform) {
            // Late response
            // Ignore
            return
        }
        if (!platform.isActivityRequired()) {
            // Ignore destroyed state of a found Activity.
            if (errorCode == 14)
                return
            if (errorCode == 12) {
                // Retry later on the same Activity.
                val activity = platform.getActivity()
                if (activity != null) {
                    // After 500 ms, presentPlatformOn presents only if this platform is still
                    // active and still bound to the same Activity.
                    TaskDispatcher.postDelayed(500L) {
                        presentPlatformOn(this, platform, activity)
                    }
                    return
                }
            }
        }
        reportStatusAsync(errorCode, platform.getListener())

        // Release references
        platform.setActivity(null)
        platform.setListener(null)
    }

    private fun presentPlatformOn(
        manager: ConsentFlowManager, platform: ConsentPlatform, activity: Activity
    ) {
        if (manager.platform == platform)
            if (activity == platform.getActivity())
                platform.present(activity)
    }

    private fun notifyStatus(
        errorCode: Int, manager: ConsentFlowManager, listener: ConsentFlow.OnDismissListener?
    ) {
        // Settings turn the raw platform code into the status that is logged and passed to the
        // listener.
        val status: Int = ServiceLocator.getSettings().resolveConsentStatus(errorCode)
        manager.presenting = false
        manager.logStatus(status, listener)
        // Call for Consent dependence services
        ServiceLocator.onConsentChanged()
    }

    private fun notifyDismissed(
        listener: ConsentFlow.OnDismissListener, status: Int, manager: ConsentFlowManager
    ) {
        // Exceptions from the app's listener are caught and logged, so they do not escape into the
        // dispatcher task.
        try {
            listener.onConsentFlowDismissed(status)
        } catch (e: Throwable) {
            Log.e("CAS.AI", "Consent Flow on dismiss listener error: " + e.javaClass.name, e)
        }
    }

    private fun logStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        if (ServiceLocator.isDebugMode()) {
            Log.println(
                Log.DEBUG, "CAS.AI", "Consent Flow: " +
                        when (status) {
                            3 -> "Status: obtained"
                            4 -> "Status: not required"
                            5 -> "Status: unavailable"
                            12 -> "Status: failed without UI Context"
                            13 -> "Status: failed due to another dialog already shown"
                            else -> "Status: failed internal"
                        }
            )
        }
        // The debug log is written whether or not there is a listener. The listener is called only
        // when non-null, through TaskDispatcher.execute.
        if (listener != null) {
            TaskDispatcher.execute {
                notifyDismissed(listener, status, this)
            }
        }
    }
}
