/*
 * The simple GDPR platform: a dialog from ConsentFactory.createDialog that asks the user once per
 * session. Either answer ends the session with 3, consent obtained.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.velvovik.sdk.android.R

class SimpleConsentPlatform : ConsentPlatform() {

    private var dialog: Dialog? = null

    override fun getStatus(): Int = 0

    override fun present(activity: Activity) {
        dialog?.dismiss()
        val dialog = ConsentFactory.createDialog(activity)
        this.dialog = dialog
        getPlatformName()?.let { dialog.findViewById<TextView>(R.id.cas_consent_title)?.text = it }
        for (id in intArrayOf(R.id.cas_consent_accept, R.id.cas_consent_decline)) {
            dialog.findViewById<TextView>(id)?.setOnClickListener {
                dialog.dismiss()
                this.dialog = null
                reportStatus(3)
            }
        }
        dialog.show()
    }
}
