/*
 * Loads and plays a Vungle interstitial from bid markup and maps its listener callbacks onto the
 * mediation agent. requestAd creates the ad with the application context, attaches this listener
 * and starts the load, and onAdLoaded records the creative id. showAd plays the stored ad, or
 * reports not ready when none is held. disposeAd drops the reference.
 */
package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError

open class VungleInterstitialAd(
    id: String,
    protected val adMarkup: String?
) : MediationAgent(id), InterstitialAdListener {

    /**
     * Typed as the fullscreen base and kept protected, so subclasses can store other fullscreen ad
     * kinds here.
     */
    protected var ad: BaseFullscreenAd? = null

    init {
        setWaitForPayments(true)
    }

    override fun isAdCached(): Boolean {
        // Cached also needs the SDK object, so after disposeAd this returns false.
        return super.isAdCached() && ad != null
    }

    override fun requestAd() {
        val ad = InterstitialAd(context.applicationContext, placementId)
        ad.adListener = this
        ad.load(adMarkup)
        this.ad = ad
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }

    override fun showAd(activity: Activity) {
        val ad = ad
        if (ad == null) {
            onAdNotReadyToShow()
        } else {
            ad.play()
        }
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        onAdFailedToShow(adError)
    }

    override fun onAdStart(baseAd: BaseAd) {
        onAdShown()
    }

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdEnd(baseAd: BaseAd) {
        // The end of playback is reported as the ad closing.
        onAdClosed()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {}

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        handleLoadError(adError)
    }
}
