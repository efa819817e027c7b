package com.velvovik.adapters.vungle

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.ads.au
import com.vungle.ads.f
import com.vungle.ads.h
import com.vungle.ads.j
import com.vungle.ads.k
import com.yandex.mobile.ads.nativeads.NativeAdException

open class VungleBannerAd(id: String, private val adMarkup: String?) : MediationBannerAgent(id), k {

    private var bannerAd: f? = null
    var container: RelativeLayout? = null

    init {
        setWaitForPayments(true)
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && bannerAd != null
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val size = when (sizeId) {
            1 -> h.BANNER_LEADERBOARD
            2 -> h.VUNGLE_MREC
            else -> h.BANNER
        }
        bannerAd = f(
            context,
            placementId,
            size
        ).also { banner ->
            banner.adListener = this
            banner.load(adMarkup)
        }
    }

    override fun onAdFailedToLoad(baseAd: j, adError: au) {
        handleLoadError(adError)
    }

    override fun onAdFailedToPlay(baseAd: j, adError: au) {
        onAdFailedToLoad(baseAd, adError)
    }

    override fun onAdLoaded(baseAd: j) {
        creativeIdentifier = baseAd.creativeId
        val container = RelativeLayout(baseAd.context)
        container.layoutParams = createAdaptiveLayout()
        this.container = container
        onAdLoaded()
    }

    override fun getView() = container

    @Throws(NativeAdException::class)
    override fun create() {
        super.create()
        val group: ViewGroup = container!!
        val bannerView = bannerAd?.bannerView ?: return
        bannerView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        }
        group.addView(bannerView)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerAd)
        bannerAd = null
        container = null
    }

    override fun onDestroyMainThread(instance: Any) {
        if (instance is f) {
            instance.finishAd()
        }
    }

    override fun onAdStart(baseAd: j) {}

    override fun onAdImpression(baseAd: j) {
        onAdRevenuePaid()
    }

    override fun onAdEnd(baseAd: j) {}

    override fun onAdClicked(baseAd: j) {
        onAdClicked()
    }

    override fun onAdLeftApplication(baseAd: j) {}
}
