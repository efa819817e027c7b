package com.velvovik.internal.services

import android.app.Activity
import com.cleversolutions.ads.AdsSettings
import com.velvovik.internal.consent.ConsentFlowManager

/**
 * Holds the library's single services: the settings, the context service and the consent manager.
 */
object ServiceLocator {

    private val contextService = ContextService()
    private val consentManager = ConsentFlowManager()

    fun isDebugMode(): Boolean = AdsSettings.Shared.debugMode

    fun isTestMode(): Boolean = AdsSettings.Shared.testMode

    fun getSettings(): AdsSettings = AdsSettings.Shared

    fun getContextService(): ContextService = contextService

    fun getConsentManager(): ConsentFlowManager = consentManager

    fun setActivity(activity: Activity) {
        contextService.setContext(activity)
    }

    /**
     * Called when a consent flow ends. No service of this library depends on consent yet.
     */
    fun onConsentChanged() {}
}
