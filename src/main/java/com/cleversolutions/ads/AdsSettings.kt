package com.cleversolutions.ads

/**
 * The settings that the app sets and the library reads: debug and test modes, the tagged audience
 * (1 is children, under the age of consent), the test device ids, and the consent status rules.
 */
class AdsSettings {

    var debugMode = false
    var testMode = false
    private var taggedAudience = 0
    private val testDeviceIds = HashSet<String>()

    fun getTaggedAudience(): Int = taggedAudience

    fun setTaggedAudience(audience: Int) {
        taggedAudience = audience
    }

    fun getTestDeviceIds(): MutableSet<String> = testDeviceIds

    /**
     * Consent is required where the stored IAB TCF values say that GDPR applies.
     */
    fun isConsentRequired(): Boolean =
        com.velvovik.internal.consent.ConsentPreferences.getGdprApplies() == true

    /**
     * Turns a platform code into the status for the app: 14, the Activity destroyed, is 12, no UI
     * context.
     */
    fun resolveConsentStatus(errorCode: Int): Int = if (errorCode == 14) 12 else errorCode

    companion object {
        @JvmField
        val Shared = AdsSettings()
    }
}
