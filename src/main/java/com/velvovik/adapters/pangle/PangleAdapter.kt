package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd

/**
 * A Pangle agent that takes the loaded ad from handleLoadedAd.
 */
interface PangleAdapter {
    fun setAd(ad: PangleAd)
}
