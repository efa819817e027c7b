/*
 * Loads a Vungle banner from bid markup and shows it inside a RelativeLayout container that is
 * built when the load succeeds. The request runs on the main thread and chooses the banner size
 * from sizeId. SDK callbacks then record the creative id, create the container and report the
 * load. create adds the SDK's banner view, centered, to that container, so it needs an earlier
 * successful load. disposeAd finishes the SDK ad on the main thread and drops both the ad and the
 * container.
 */
package com.velvovik.adapters.vungle

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdSize
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.VungleError
import com.yandex.mobile.ads.nativeads.NativeAdException

open class VungleBannerAd(id: String, private val adMarkup: String?) : MediationBannerAgent(id), BaseAdListener {

    private var bannerAd: BannerAd? = null
    var container: RelativeLayout? = null

    init {
        setWaitForPayments(true)
    }

    override fun isAdCached(): Boolean {
        // A cached state also needs the SDK ad object, which disposeAd clears.
        return super.isAdCached() && bannerAd != null
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // sizeId 1 maps to leaderboard, 2 to MREC, and any other value to the standard banner.
        val size = when (sizeId) {
            1 -> BannerAdSize.BANNER_LEADERBOARD
            2 -> BannerAdSize.VUNGLE_MREC
            else -> BannerAdSize.BANNER
        }
        bannerAd = BannerAd(
            context,
            placementId,
            size
        ).also { banner ->
            banner.adListener = this
            // The listener is attached before load so that callbacks from this load reach this
            // agent.
            banner.load(adMarkup)
        }
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        handleLoadError(adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Play failures take the same path as load failures.
        onAdFailedToLoad(baseAd, adError)
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        creativeIdentifier = baseAd.creativeId
        // The container uses the SDK ad's context and adaptive layout parameters; the banner view
        // itself is added later, in create.
        val container = RelativeLayout(baseAd.context)
        container.layoutParams = createAdaptiveLayout()
        this.container = container
        onAdLoaded()
    }

    override fun getView() = container

    @Throws(NativeAdException::class)
    override fun create() {
        super.create()
        // The !! throws if create runs before a successful load or after disposeAd, because only
        // onAdLoaded sets the container.
        val group: ViewGroup = container!!
        // With no banner view the method returns early and leaves the container empty.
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
        // Objects other than BannerAd are ignored here.
        if (instance is BannerAd) {
            instance.finishAd()
        }
    }

    override fun onAdStart(baseAd: BaseAd) {}

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdEnd(baseAd: BaseAd) {}

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {}
}
