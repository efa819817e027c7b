/*
 * Adapts a Pangle interstitial to MediationAgent: requestAd loads by placement id with this agent
 * as the listener, a loaded ad is reported as loaded only when handleLoadedAd accepts it, and load
 * errors go to handleLoadError. showAd attaches this agent as the interaction listener before
 * showing, so the shown, click and dismiss callbacks become agent events.
 */
package com.velvovik.adapters.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.InterstitialAd
import com.bytedance.sdk.openadsdk.api.InterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.InterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.MediationAgent

class PangleInterstitialAd(placementId: String) : MediationAgent(placementId), PangleAdapter,
    InterstitialAdLoadListener, InterstitialAdInteractionListener {

    private var ad: InterstitialAd? = null

    override fun setAd(ad: PangleAd) {
        this.ad = ad as InterstitialAd
    }

    /**
     * Cached needs both the loaded status and a kept ad, and disposeAd clears both.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && ad != null
    }

    override fun requestAd() {
        InterstitialAd.load(placementId, this)
    }

    override fun onAdLoaded(ad: InterstitialAd?) {
        if (handleLoadedAd(ad)) onAdLoaded()
    }

    override fun onError(code: Int, message: String?) {
        handleLoadError(code, message)
    }

    override fun showAd(activity: Activity) {
        val ad = ad
        if (ad == null) {
            onAdNotReadyToShow()
        } else {
            ad.setAdInteractionListener(this)
            ad.show(activity)
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }

    override fun onAdShowed() {
        onAdShown()
    }

    override fun onAdClick() {
        onAdClicked()
    }

    override fun onAdDismissed() {
        onAdClosed()
    }
}
