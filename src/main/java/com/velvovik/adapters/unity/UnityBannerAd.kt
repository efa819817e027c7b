/*
 * Loads a Unity banner on the main thread and passes its listener callbacks on to the mediation
 * banner agent. requestAd moves to the main thread, where onRequestMainThread builds the
 * BannerView, tags the load with a new UUID and starts loading. Both a load failure and disposeAd
 * destroy the view through destroyMainThread and clear the field, so getView returns null
 * afterwards. A shown banner reports paid revenue, and a click reports a click.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.UUID

class UnityBannerAd(placement: String) : MediationBannerAgent(placement), BannerView.IListener {

    var banner: BannerView? = null

    init {
        setWaitForPayments(true)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // sizeId 1 maps to leaderboard, 2 to a 300x250 banner, and any other value to the standard
        // size.
        val size = when (sizeId) {
            1 -> UnityBannerSize.leaderboard
            2 -> UnityBannerSize(300, 250)
            else -> UnityBannerSize.standard
        }
        val banner = BannerView(findActivity(), placementId, size)
        this.banner = banner
        banner.listener = this
        // The same UUID becomes creativeIdentifier and the load's object id, so each request
        // carries its own id.
        creativeIdentifier = UUID.randomUUID().toString()
        val bannerOptions = UnityAdsLoadOptions()
        bannerOptions.setObjectId(creativeIdentifier)
        banner.load(bannerOptions)
    }

    override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
        destroyMainThread(banner)
        banner = null
        // A null error info and NO_FILL are handled apart from other errors; every other error
        // passes its SDK message with 0.
        if (errorInfo == null) onAdFailedToLoad("Unknown error", 0)
        else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) onAdFailedToLoad(3)
        else onAdFailedToLoad(errorInfo.errorMessage, 0)
    }

    override fun onBannerLoaded(bannerView: BannerView?) {
        onAdLoaded()
    }

    override fun getView() = banner

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(instance: Any) {
        super.onDestroyMainThread(instance)
        // The base class sees every instance first; only BannerView instances are then destroyed
        // here.
        if (instance is BannerView) instance.destroy()
    }

    override fun onBannerClick(bannerView: BannerView?) {
        onAdClicked()
    }

    override fun onBannerLeftApplication(bannerView: BannerView?) {}

    override fun onBannerShown(bannerAdView: BannerView?) {
        onAdRevenuePaid()
    }

}
