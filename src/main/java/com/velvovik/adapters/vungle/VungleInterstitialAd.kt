package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.ads.au
import com.vungle.ads.j
import com.vungle.ads.l
import com.vungle.ads.s
import com.vungle.ads.v

open class VungleInterstitialAd(
    id: String,
    protected val adMarkup: String?
) : MediationAgent(id), s {

    protected var ad: l? = null

    init {
        setWaitForPayments(true)
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && ad != null
    }

    override fun requestAd() {
        val ad = v(context.applicationContext, placementId)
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

    override fun onAdFailedToPlay(baseAd: j, adError: au) {
        onAdFailedToShow(adError)
    }

    override fun onAdStart(baseAd: j) {
        onAdShown()
    }

    override fun onAdImpression(baseAd: j) {
        onAdRevenuePaid()
    }

    override fun onAdEnd(baseAd: j) {
        onAdClosed()
    }

    override fun onAdLeftApplication(baseAd: j) {}

    override fun onAdClicked(baseAd: j) {
        onAdClicked()
    }

    override fun onAdLoaded(baseAd: j) {
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdFailedToLoad(baseAd: j, adError: au) {
        handleLoadError(adError)
    }
}
