/*
 * Stand-in for the Pangle SDK, an ad service that is not rebuilt: a plain stand-in with only the
 * members that the Pangle agent calls. An interstitial loads through its listener (the ad, or an
 * error code and message) and shows through its interaction listener, on the main thread.
 */
package com.bytedance.sdk.openadsdk.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID

private fun post(task: () -> Unit) {
    Handler(Looper.getMainLooper()).post(task)
}

interface PangleAd {
    /** "tag_id" is the creative id. */
    val mediaExtraInfo: Map<String, Any>?
}

interface InterstitialAdLoadListener {
    fun onAdLoaded(ad: InterstitialAd?)
    fun onError(code: Int, message: String?)
}

interface InterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClick()
    fun onAdDismissed()
}

class InterstitialAd private constructor() : PangleAd {

    override val mediaExtraInfo: Map<String, Any> = mapOf("tag_id" to UUID.randomUUID().toString())

    private var listener: InterstitialAdInteractionListener? = null
    private var shown = false

    fun setAdInteractionListener(listener: InterstitialAdInteractionListener?) {
        this.listener = listener
    }

    /** Shows the ad once, to its end. */
    fun show(activity: Activity) {
        post {
            if (!shown) {
                shown = true
                listener?.onAdShowed()
                listener?.onAdDismissed()
            }
        }
    }

    companion object {
        /** An empty slot id is an invalid request, code 40006. */
        fun load(slotId: String, listener: InterstitialAdLoadListener) {
            post {
                if (slotId.isEmpty()) listener.onError(40006, "Slot id is empty")
                else listener.onAdLoaded(InterstitialAd())
            }
        }
    }
}
