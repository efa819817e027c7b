/*
 * Loads a Vungle native ad on the main thread. On create, it adds a TextView with the ad's title
 * to the banner container and registers that container for interaction.
 */
package com.velvovik.adapters.vungle

import android.widget.TextView
import com.vungle.ads.NativeAd

/**
 * A native ad in the banner format: the ad's title in the banner's container.
 */
class VungleNativeAd(id: String, private val adMarkup: String?) : VungleBannerAd(id, adMarkup) {

    private var nativeAd: NativeAd? = null

    override fun isAdCached(): Boolean {
        return status == "loaded" && nativeAd != null
    }

    override fun onRequestMainThread() {
        nativeAd = NativeAd(context, placementId).also {
            it.adListener = this
            it.load(adMarkup)
        }
    }

    override fun create() {
        super.create()
        // Without a loaded native ad, create stops after the base create.
        val ad = nativeAd ?: return
        val group = container!!
        group.addView(TextView(group.context).apply { text = ad.adTitle })
        ad.registerViewForInteraction(group)
    }

    override fun disposeAd() {
        super.disposeAd()
        nativeAd = null
    }
}
