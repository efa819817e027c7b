/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt: a plain stand-in with only the
 * members that the adapters call. The caller starts init with
 * the app's placements; ads load from a bid's markup (JSON naming the placement and the creative)
 * and answer through their listeners on the main thread.
 */
package com.vungle.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.vungle.ads.internal.Placement
import com.vungle.ads.internal.ConfigManager
import org.json.JSONObject

private fun post(task: () -> Unit) {
    Handler(Looper.getMainLooper()).post(task)
}

object VungleAds {

    private var appId: String? = null

    fun init(context: Context, appId: String, vararg placements: Placement) {
        placements.forEach { ConfigManager.placements[it.referenceId] = it }
        this.appId = appId
    }

    fun isInitialized(): Boolean = appId != null

    fun getBiddingToken(context: Context): String? = appId?.let {
        Base64.encodeToString("$it:${context.packageName}".toByteArray(), Base64.NO_WRAP)
    }

    fun getSdkVersion(): String = "7.4.0"
}

/** An error with its code. */
class VungleError(val code: Int, message: String) : Exception(message) {
    companion object {
        const val NOT_INITIALIZED = 6
        const val AD_NOT_LOADED = 210
        const val INVALID_ADM = 400
        const val NO_SERVE = 10001
    }
}

/** The listener of every ad. */
interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

/** The interstitial ad listener. */
interface InterstitialAdListener : BaseAdListener

interface RewardedAdListener : InterstitialAdListener {
    fun onAdRewarded(baseAd: BaseAd)
}

/** The base ad: loads the markup of its placement. */
abstract class BaseAd(val context: Context, val placementId: String) {

    var adListener: BaseAdListener? = null
    var creativeId: String? = null
        private set
    protected var loaded = false

    fun load(adMarkup: String?) {
        post {
            val error = when {
                !VungleAds.isInitialized() -> VungleError(VungleError.NOT_INITIALIZED, "SDK is not initialized")
                adMarkup.isNullOrEmpty() -> VungleError(VungleError.NO_SERVE, "No ad to serve")
                else -> try {
                    val markup = JSONObject(adMarkup)
                    if (markup.getString("placement") != placementId) {
                        VungleError(VungleError.INVALID_ADM, "Markup is for another placement")
                    } else {
                        creativeId = markup.getString("creative")
                        onMarkup(markup)
                        null
                    }
                } catch (e: Exception) {
                    VungleError(VungleError.INVALID_ADM, "Invalid markup: $e")
                }
            }
            loaded = error == null
            if (error == null) adListener?.onAdLoaded(this) else adListener?.onAdFailedToLoad(this, error)
        }
    }

    protected open fun onMarkup(markup: JSONObject) {}

    /** Counts the impression when the view is shown and the click when it is tapped. */
    protected fun track(view: View) {
        view.setOnClickListener { adListener?.onAdClicked(this) }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                adListener?.onAdStart(this@BaseAd)
                adListener?.onAdImpression(this@BaseAd)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

/** A banner size in dp. */
enum class BannerAdSize(val width: Int, val height: Int) {
    BANNER(320, 50), BANNER_LEADERBOARD(728, 90), VUNGLE_MREC(300, 250)
}

/** The banner ad: its view is made on load. */
class BannerAd(context: Context, placementId: String, private val size: BannerAdSize)  : BaseAd(context, placementId) {

    var bannerView: View? = null
        private set

    override fun onMarkup(markup: JSONObject) {
        val density = context.resources.displayMetrics.density
        bannerView = TextView(context).apply {
            text = creativeId
            setBackgroundColor(Color.LTGRAY)
            minimumWidth = (size.width * density).toInt()
            minimumHeight = (size.height * density).toInt()
            track(this)
        }
    }

    fun finishAd() {
        bannerView = null
        loaded = false
    }
}

/** A full-screen ad: plays once per load. */
abstract class BaseFullscreenAd(context: Context, placementId: String)  : BaseAd(context, placementId) {

    fun play() {
        post {
            val listener = adListener
            if (!loaded) {
                listener?.onAdFailedToPlay(this, VungleError(VungleError.AD_NOT_LOADED, "Ad is not loaded"))
            } else {
                loaded = false
                listener?.onAdStart(this)
                listener?.onAdImpression(this)
                onWatched()
                listener?.onAdEnd(this)
            }
        }
    }

    protected open fun onWatched() {}
}

/** The interstitial ad. */
class InterstitialAd(context: Context, placementId: String) : BaseFullscreenAd(context, placementId)

class RewardedAd(context: Context, placementId: String) : BaseFullscreenAd(context, placementId) {
    override fun onWatched() {
        (adListener as? RewardedAdListener)?.onAdRewarded(this)
    }
}

/** The native ad: a title to show in the app's own view. */
class NativeAd(context: Context, placementId: String) : BaseAd(context, placementId) {

    var adTitle: String? = null
        private set

    override fun onMarkup(markup: JSONObject) {
        adTitle = markup.optString("title")
    }

    fun registerViewForInteraction(view: View) {
        track(view)
    }
}
