/*
 * Builds the consent dialog and the UMP-backed platform. createDialog prefers a Material
 * BottomSheetDialog, reached entirely through reflection, so it still works when that class is
 * absent. Any reflection failure falls back to ConsentDialog, configured the same way: not
 * cancelable, animated dismissal, cas_consent_layout as content, not draggable, and behavior state
 * 3.
 */
package com.velvovik.internal.consent

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R

object ConsentFactory {

    fun createDialog(context: Context): Dialog {
        return try {
            createBottomSheet(context)
        } catch (e: Throwable) {
            ConsentDialog(context).apply {
                setCancelable(false)
                dismissWithAnimation = true
                setContentView(R.layout.cas_consent_layout)
                behavior.setDraggable(false)
                // Uses the same expanded state as the reflective path.
                behavior.setState(3)
            }
        }
    }

    /**
     * presentFlow wraps this call and falls back to SimpleConsentPlatform when it throws an
     * Exception.
     */
    fun createPlatform(context: Context): ConsentPlatform = UmpConsentPlatform(context)

    @SuppressLint("PrivateApi")
    @Throws(Throwable::class)
    private fun createBottomSheet(context: Context): Dialog {
        val material = Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
        val dialog = material.getConstructor(Context::class.java).newInstance(context) as Dialog

        // getMethod matches parameter types exactly, so the primitive boolean and int classes are
        // needed to find the setters.
        val booleanType = Boolean::class.javaPrimitiveType!!
        val intType = Int::class.javaPrimitiveType!!

        material.getMethod("setCancelable", booleanType)
            .invoke(dialog, false)

        material.getMethod("setDismissWithAnimation", booleanType)
            .invoke(dialog, true)

        material.getMethod("setContentView", intType)
            .invoke(dialog, R.layout.cas_consent_layout)

        // The behavior's own runtime class is used to look up its setters, because its type is not
        // known at compile time.
        val behavior = material.getMethod("getBehavior").invoke(dialog)
        behavior!!.javaClass.apply {
            getMethod("setDraggable", booleanType)
                .invoke(behavior, false)
            // Expanded state
            getMethod("setState", intType)
                .invoke(behavior, 3)
        }
        return dialog
    }

}
