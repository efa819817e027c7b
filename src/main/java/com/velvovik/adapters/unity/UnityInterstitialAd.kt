/*
 * Loads and shows a Unity full-screen ad through the global UnityAds API, with this object acting
 * as both load and show listener. Each request makes a UUID that is kept as creativeIdentifier and
 * passed as the object id on load and again on show, so a show must follow a request on the same
 * instance. Load errors are mapped to failure codes by error kind. Show callbacks become shown,
 * clicked, completed and closed events, and some show failures are dropped with no callback.
 */
package com.velvovik.adapters.unity

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions
import java.util.UUID

class UnityInterstitialAd(placementId: String) : MediationAgent(placementId),
    IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // A new id replaces the previous one on each request, so a show after a second request
        // uses the newest id.
        creativeIdentifier = UUID.randomUUID().toString()
        val loadOptions = UnityAdsLoadOptions()
        loadOptions.setObjectId(creativeIdentifier)
        UnityAds.load(placementId, loadOptions, this)
    }

    override fun onUnityAdsAdLoaded(placementId: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(
        placementId: String?,
        error: UnityAdsLoadError?,
        message: String?
    ) {
        // NO_FILL and TIMEOUT pass only a code, INVALID_ARGUMENT keeps the message with 6,
        // INITIALIZE_FAILED reports "Not initialized", and a null or other error reports the SDK
        // message with 0.
        when (error) {
            UnityAdsLoadError.NO_FILL -> {
                onAdFailedToLoad(3)
            }
            UnityAdsLoadError.INVALID_ARGUMENT -> {
                onAdFailedToLoad(message, 6)
            }
            UnityAdsLoadError.INITIALIZE_FAILED -> {
                onAdFailedToLoad("Not initialized", 0)
            }
            UnityAdsLoadError.TIMEOUT -> {
                onAdFailedToLoad(2)
            }
            else -> {
                onAdFailedToLoad(message, 0)
            }
        }
    }

    override fun showAd(activity: Activity) {
        // A finishing activity is rejected at once with a failed-to-show error, and the SDK is not
        // called.
        if (activity.isFinishing) {
            onAdFailedToShow(Error("Target activity is finishing"))
        } else {
            val showOptions = UnityAdsShowOptions()
            showOptions.setObjectId(creativeIdentifier)
            UnityAds.show(activity, placementId, showOptions, this)
        }
    }

    override fun onUnityAdsShowFailure(
        placementId: String?,
        error: UnityAdsShowError?,
        message: String?
    ) {
        // A failure is reported only when it is for this placement, both error and message are
        // present, the error is neither TIMEOUT nor INTERNAL_ERROR, and the message lacks "Show
        // Invocation Timeout"; any other failure produces no callback.
        if (placementId == this.placementId && error != null && message != null
            && error != UnityAdsShowError.TIMEOUT
            && error != UnityAdsShowError.INTERNAL_ERROR
            && !message.contains("Show Invocation Timeout")
        ) {
            onAdFailedToShow(Exception(message))
        }
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        onAdShown()
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(
        placementId: String?,
        state: UnityAdsShowCompletionState?
    ) {
        // Only a COMPLETED state reports completion, and a skipped or null state goes straight to
        // close; close is reported in every case.
        if (state === UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }
}
