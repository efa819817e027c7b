/*
 * Runs Google UMP for a consent session. It requests a consent info update, loads the form, shows
 * it on an Activity, and turns the outcome into status codes. present() shows a cached form or
 * requests an update. onConsentInfoUpdateSuccess reports 4 when consent is not required and 5 when
 * no form is available. It loads the form when forced or not yet obtained, and otherwise reports
 * 3. onConsentFormLoadSuccess caches the form and shows it. onConsentFormDismissed reports 3, or
 * goes through the success path again. Errors go through handleError: network or timeout errors on
 * a borrowed session are retried once, and all others report 10.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.services.ServiceLocator
import com.cleversolutions.ads.AdsSettings
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UmpConsentPlatform(context: Context) :
    ConsentPlatform(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentForm.OnConsentFormDismissedListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener {

    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)
    /**
     * Holds the loaded form. It is cleared just before showing, so a later present() requests a
     * fresh update instead of reusing a form already shown.
     */
    private var form: ConsentForm? = null
    /** A borrowed session retries one network or timeout error; a later one reports 10. */
    private var retryOnError = true

    /**
     * The default argument takes the Activity bound by the manager, because the load-success
     * callback receives no Activity.
     */
    private fun showForm(form: ConsentForm, activity: Activity? = getActivity()) {
        if (activity == null) {
            if (ServiceLocator.isDebugMode()) {
                Log.println(
                    Log.DEBUG, "CAS.AI", "Consent Flow:"+
                            " Required Activity context to shown"
                )
            }
            reportStatus(12)
            return
        }

        val window = activity.window
        if (window == null) {
            if (ServiceLocator.isDebugMode()) {
                Log.println(
                    Log.DEBUG, "CAS.AI", "Consent Flow:"+
                            " Cannot be shown on Activity with null windows"
                )
            }
            reportStatus(12)
            return
        }

        // A destroyed Activity reports 14. A borrowed session ignores this and waits for another
        // Activity.
        if (activity.isDestroyed) {
            reportStatus(14)
            return
        }
        this.form = null
        form.show(activity, this)
    }

    override fun onConsentFormDismissed(error: FormError?) {
        if (error != null) {
            // Returns without reporting when the message says the Activity was destroyed, leaving
            // the session to the destroyed-Activity handling in ConsentPlatform.
            if (error.message == "Activity is destroyed.")
                return

            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Dismissed with error: ${error.message}")
        }

        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            // Cleared once consent is obtained, so a later getStatus on this platform returns 3
            // instead of 0.
            isForced = false
            reportStatus(3)
        } else {
            // When consent is still not obtained, the success path runs again; it may report 4 or
            // 5, or load the form again.
            onConsentInfoUpdateSuccess()
        }
    }

    override fun present(activity: Activity) {
        form?.let {
            showForm(it, activity)
        } ?: requestInfoUpdate(activity)
    }

    /**
     * Example: with status OBTAINED and not forced, this returns 3 and the manager reports it
     * without UI. When forced, it returns 0 and the form is shown again.
     */
    override fun getStatus(): Int {
        val status = consentInformation.consentStatus

        if (!isForced) {
            if (status == ConsentInformation.ConsentStatus.OBTAINED) {
                return 3
            }
            if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                return 4
            }
        }
        return 0
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        // Form availability error.
        if (handleError(error)) {
            // A form load failure that handleError allows to retry goes back through the success
            // path, which loads the form again.
            onConsentInfoUpdateSuccess()
        }
    }

    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        form = consentForm

        showForm(consentForm)
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        // Consent info update error.
        if (handleError(error)) {
            // Retries the info update on the bound Activity. When no Activity is bound, nothing
            // further is requested.
            getActivity()?.let { requestInfoUpdate(it) }
        }
    }

    override fun onConsentInfoUpdateSuccess() {
        val status = consentInformation.consentStatus

        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            reportStatus(4)
            return
        }
        if (!consentInformation.isConsentFormAvailable) {
            reportStatus(5)
            return
        }

        // Example: status REQUIRED loads the form. OBTAINED with isForced also loads it. OBTAINED
        // without isForced reports 3.
        if (isForced || status != ConsentInformation.ConsentStatus.OBTAINED) {
            UserMessagingPlatform.loadConsentForm(
                ServiceLocator.getContextService().context,
                this,
                this
            )
        }
        else {
            reportStatus(3)
        }
    }

    private fun requestInfoUpdate(activity: Activity) {
        // The under-age tag is set only when the tagged audience setting equals 1.
        val paramsBuilder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(ServiceLocator.getSettings().getTaggedAudience() == 1)

        val testDeviceIds = AdsSettings.Shared.getTestDeviceIds()

        // Debug settings are built only in test mode or when test device IDs exist. They force EEA
        // geography, and force testing only in test mode.
        val debug = if (!ServiceLocator.isTestMode() && testDeviceIds.isEmpty()) null else {
            ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .setForceTesting(ServiceLocator.isTestMode())
                .apply {
                    testDeviceIds.forEach {
                        addTestDeviceHashedId(it)
                    }
                }
                .build()
        }
        val params = paramsBuilder.setConsentDebugSettings(debug).build()

        consentInformation.requestConsentInfoUpdate(
            activity, params, this, this
        )
    }

    private fun handleError(error: FormError): Boolean {
        Log.println(Log.ERROR, "CAS.AI", "Consent Flow: ${error.message}")
        // Example: a borrowed session getting code 2 the first time returns true, so the caller
        // retries once. A second such error, an activity-required session, or any other code,
        // reports 10 and returns false.
        if (retryOnError && !isActivityRequired() && (error.errorCode == 2/*INTERNET_ERROR*/ ||
                    error.errorCode == 4/*TIME_OUT*/)
        ) {
            retryOnError = false
            return true
        }
        reportStatus(10)
        return false
    }
}
