/*
 * Stand-in for Google's User Messaging Platform, which Maven Central does not serve: a small
 * working replacement with only the members that UmpConsentPlatform calls. The consent status is
 * kept per app in its SharedPreferences. Consent is required under the debug geography EEA and not
 * required elsewhere; the form is a dialog whose either answer obtains consent.
 */
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

private fun post(task: () -> Unit) {
    Handler(Looper.getMainLooper()).post(task)
}

/** 1 internal, 2 no internet, 3 invalid operation, 4 time out. */
class FormError(val errorCode: Int, val message: String)

object UserMessagingPlatform {

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }

    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    fun loadConsentForm(
        context: Context,
        success: OnConsentFormLoadSuccessListener,
        failure: OnConsentFormLoadFailureListener
    ) {
        val info = getConsentInformation(context)
        post {
            if (info.isConsentFormAvailable) success.onConsentFormLoadSuccess(ConsentForm(info))
            else failure.onConsentFormLoadFailure(FormError(3, "No available form"))
        }
    }
}

class ConsentInformation internal constructor(private val context: Context) {

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    private val prefs get() = context.getSharedPreferences("ump", Context.MODE_PRIVATE)

    val consentStatus: Int get() = prefs.getInt("status", ConsentStatus.UNKNOWN)

    val isConsentFormAvailable: Boolean get() = prefs.getBoolean("form", false)

    internal fun setConsentStatus(status: Int) {
        prefs.edit().putInt("status", status).apply()
    }

    @Suppress("DEPRECATION")
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) {
        val network = activity.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
        if (network?.isConnected != true) {
            post { failure.onConsentInfoUpdateFailure(FormError(2, "No internet connection")) }
            return
        }
        val eea = params.debugSettings?.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
        val status = when {
            !eea -> ConsentStatus.NOT_REQUIRED
            consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
            else -> ConsentStatus.REQUIRED
        }
        // A user tagged under the age of consent is shown no form.
        prefs.edit().putInt("status", status)
            .putBoolean("form", eea && !params.tagForUnderAgeOfConsent).apply()
        post { success.onConsentInfoUpdateSuccess() }
    }
}

class ConsentForm internal constructor(private val info: ConsentInformation) {

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    /**
     * This stub's form is a plain AlertDialog with a Consent and a Do not consent button; the UMP
     * SDK instead shows the form configured for the app.
     */
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        AlertDialog.Builder(activity)
            .setMessage("This app asks for your consent to use your personal data.")
            .setCancelable(false)
            .setPositiveButton("Consent") { _, _ -> info.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED) }
            .setNegativeButton("Do not consent") { _, _ -> info.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED) }
            .setOnDismissListener { listener.onConsentFormDismissed(null) }
            .show()
    }
}

class ConsentRequestParameters private constructor(
    val tagForUnderAgeOfConsent: Boolean,
    val debugSettings: ConsentDebugSettings?
) {
    class Builder {
        private var underAge = false
        private var debug: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(underAge: Boolean) = apply { this.underAge = underAge }

        fun setConsentDebugSettings(debug: ConsentDebugSettings?) = apply { this.debug = debug }

        fun build() = ConsentRequestParameters(underAge, debug)
    }
}

/** The debug geography applies on a test device: in forced testing or with a hashed id listed. */
class ConsentDebugSettings private constructor(val debugGeography: Int) {

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        private var geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED
        private var testDevice = false

        fun setDebugGeography(geography: Int) = apply { this.geography = geography }

        fun setForceTesting(force: Boolean) = apply { testDevice = testDevice || force }

        /**
         * This stub counts any hashed id as this device, unlike the UMP SDK, which applies the
         * debug geography only when a listed hash matches the device running the app.
         */
        fun addTestDeviceHashedId(id: String) = apply { testDevice = true }

        fun build() = ConsentDebugSettings(if (testDevice) geography else DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
    }
}
