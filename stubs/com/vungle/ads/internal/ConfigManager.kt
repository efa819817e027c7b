/*
 * Stand-in for the Vungle SDK's placement registry (see VungleAds.kt): the placements that init
 * was given.
 */
package com.vungle.ads.internal

/** type: "banner", "leaderboard", "mrec", "interstitial", "rewarded" or "native". */
data class Placement(val referenceId: String, val type: String, val headerBidding: Boolean) {
    val isInterstitial get() = type == "interstitial"
    val isRewardedVideo get() = type == "rewarded"
    val isNative get() = type == "native"
    val isMREC get() = type == "mrec"
    val isBannerNonMREC get() = type == "banner" || type == "leaderboard"
}

object ConfigManager {

    internal val placements = HashMap<String, Placement>()

    fun getPlacement(id: String): Placement? = placements[id]
}
