/*
 * Reads the IAB consent values that consent tools store in the app's default SharedPreferences:
 * the TCF keys with the IABTCF_ prefix and the US Privacy string. The preferences object is cached
 * behind a WeakReference and fetched again after it is collected, which needs the context service
 * to hold a context. The state getters encode their result as an Int: 0 when the value is absent
 * or unrecognized, 1 for yes, and 2 for no.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.ServiceLocator
import java.lang.ref.WeakReference

object ConsentPreferences {

    private var preferencesRef: WeakReference<SharedPreferences>? = null

    private fun getPreferences(): SharedPreferences {
        // A weak reference lets the preferences be garbage collected; the next call then loads
        // them again.
        var result: SharedPreferences? = preferencesRef?.get()
        if (result == null) {
            result = PreferenceManager
                .getDefaultSharedPreferences(ServiceLocator.getContextService().context.applicationContext)
            preferencesRef = WeakReference(result)
        }
        return result
    }

    fun hasVendorConsents(): Boolean {
        return getPreferences().contains("IABTCF_VendorConsents")
    }

    fun getCmpSdkId(): Int = getPreferences().getInt("IABTCF_CmpSdkID", 0)

    fun getGdprApplies(): Boolean? {
        // Example: 0 gives false, 1 gives true, and a missing key or any other value gives null.
        return when (getPreferences().getInt("IABTCF_gdprApplies", 5)) {
            0 -> false
            1 -> true
            else -> null
        }
    }

    fun getTcfConsentState(): Int {
        // Reads a single position, index 754, of the vendor consents string. Example: a string
        // shorter than that makes getOrNull return null, the comparison is false, and the result
        // is 2. Only a missing key gives 0.
        val consents = getPreferences().getString("IABTCF_VendorConsents", null)
            ?.let { it.getOrNull(754) == '1' }
        return if (consents == null) 0
        else if (consents) 1
        else 2
    }

    fun getUspConsentState(): Int {
        val prefs = getPreferences()
        val usPrivacy = prefs.getString("IABUSPrivacy_String", null)
        // Checks character index 2 of the US Privacy string. Example: "1YNN" has 'N' there and
        // gives 2; a missing or shorter string gives 0.
        return when (usPrivacy?.getOrNull(2)) {
            'Y' -> 1
            'N' -> 2
            else -> 0
        }
    }

    fun getUspString(): String? {
        return getPreferences().getString("IABUSPrivacy_String", null)
    }

    fun getTcfString(): String? {
        return getPreferences().getString("IABTCF_TCString", null)
    }

    fun getCmpName(cmpId: Int): String {
        // Maps a CMP SDK ID to a display name. An ID not listed, such as 999, gives "Unknown Id:
        // 999".
        return when (cmpId) {

            2 -> "SFBX"
            3 -> "Liveramp"
            5 -> "Usercentrics"
            6 -> "Sourcepoint Dialogue"
            7 -> "Didomi"
            10 -> "Quantcast Choices"
            21 -> "Traffective"
            28 -> "Onetrust / Cookiepro"
            31 -> "Consentmanager"
            35 -> "BurdaForward GmbH"
            76 -> "Sibbo"
            90 -> "Commanders Act"
            123 -> "Iubenda"
            171 -> "Viber Media"
            300 -> "Google UMP"
            303 -> "Impala"
            306 -> "mobile.de"
            309 -> "Kleinanzeigen"
            318 -> "Seven.One Entertainment"
            348 -> "Outfit7"
            397 -> "Autoscout24"
            else -> "Unknown Id: $cmpId"
        }
    }
}
