/*
 * Reuses VungleInterstitialAd's show and listener handling, but loads a RewardedAd with the
 * application context and turns the reward callback into the completed event.
 */
package com.velvovik.adapters.vungle

import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.BaseAd

class VungleRewardedAd(id: String, adMarkup: String?) : VungleInterstitialAd(id, adMarkup),
    RewardedAdListener {

    override fun requestAd() {
        val ad = RewardedAd(context.applicationContext, placementId)
        ad.adListener = this
        ad.load(adMarkup)
        this.ad = ad
    }

    override fun onAdRewarded(baseAd: BaseAd) {
        onAdCompleted()
    }
}
