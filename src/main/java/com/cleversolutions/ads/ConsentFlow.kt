package com.cleversolutions.ads

import android.app.Activity

/**
 * What the app asks of the consent flow: whether it is enabled, who hears its final status, the
 * Activity to present on (none borrows the foreground one) and the platform name to show.
 */
class ConsentFlow(private val enabled: Boolean = true) {

    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }

    private var dismissListener: OnDismissListener? = null
    private var activity: Activity? = null
    private var platformName: String? = null

    fun isEnabled(): Boolean = enabled

    fun getDismissListener(): OnDismissListener? = dismissListener

    fun setDismissListener(listener: OnDismissListener?): ConsentFlow {
        dismissListener = listener
        return this
    }

    fun getActivity(): Activity? = activity

    fun setActivity(activity: Activity?): ConsentFlow {
        this.activity = activity
        return this
    }

    fun getPlatformName(): String? = platformName

    fun setPlatformName(name: String?): ConsentFlow {
        platformName = name
        return this
    }
}
