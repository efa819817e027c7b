/*
 * Stand-in for the Unity Ads banner (see UnityAds.kt): a real View that loads through its listener,
 * counts as shown once attached to a window and as clicked when tapped.
 */
package com.unity3d.services.banners

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.unity3d.ads.UnityAdsLoadOptions

enum class BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

/** A size in dp. */
class UnityBannerSize(val width: Int, val height: Int) {
    companion object {
        val standard = UnityBannerSize(320, 50)
        val leaderboard = UnityBannerSize(728, 90)
    }
}

class BannerView(activity: Activity, val placementId: String, val size: UnityBannerSize) : TextView(activity) {

    interface IListener {
        fun onBannerLoaded(bannerView: BannerView?)
        fun onBannerShown(bannerAdView: BannerView?)
        fun onBannerClick(bannerView: BannerView?)
        fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?)
        fun onBannerLeftApplication(bannerView: BannerView?)
    }

    var listener: IListener? = null

    init {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        setBackgroundColor(Color.LTGRAY)
        text = placementId
        setOnClickListener { listener?.onBannerClick(this) }
    }

    /**
     * This stub ignores the load options; Unity Ads sends them with the banner request.
     */
    fun load(options: UnityAdsLoadOptions) {
        Handler(Looper.getMainLooper()).post {
            if (placementId.isEmpty()) {
                listener?.onBannerFailedToLoad(this, BannerErrorInfo("Placement ID is empty", BannerErrorCode.NATIVE_ERROR))
            } else {
                listener?.onBannerLoaded(this)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onBannerShown(this)
    }

    fun destroy() {
        (parent as? ViewGroup)?.removeView(this)
        listener = null
    }
}
