package com.velvovik.mediation

import android.view.View
import android.view.ViewGroup

/**
 * The banner agent: [sizeId] 0 is the banner 320x50, 1 the leaderboard 728x90, 2 the medium
 * rectangle 300x250. The owner calls [create] before it shows [getView].
 */
abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {

    var sizeId = 0

    abstract fun getView(): View?

    open fun create() {}

    /** Layout params of the size in pixels. */
    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val density = context.resources.displayMetrics.density
        val (width, height) = when (sizeId) {
            1 -> 728 to 90
            2 -> 300 to 250
            else -> 320 to 50
        }
        return ViewGroup.LayoutParams((width * density).toInt(), (height * density).toInt())
    }
}
