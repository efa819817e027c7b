/*
 * Builds and sends a bid request for one Vungle placement, then creates the matching ad agent once
 * a bid wins. bid first runs a chain of checks, and each one reports a failure and stops: endpoint
 * and publisher settings, the network, SDK initialization, the placement's configured format and
 * bidding flag, and then the SDK bidding token. It then writes a JSON request through the
 * BidRequest writer and posts it to the endpoint. The request holds one impression with the token,
 * a format section chosen by ad type, and app and device blocks. createAgent uses the won bid's
 * markup to build an interstitial, banner, native or rewarded agent.
 */
package com.velvovik.adapters.vungle

import android.util.Log
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationOwner
import com.velvovik.mediation.bidding.BidError
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.Bidder
import com.velvovik.sdk.base.c.NetworkState
import com.vungle.ads.VungleAds
import com.vungle.ads.internal.ConfigManager
import org.json.JSONException

class VungleBidder(
    type: Int,
    owner: MediationOwner,
    placementId: String,
    private val appId: String,
    private val publisherId: String,
    private val endPointId: String
) : Bidder(type, owner, placementId) {

    // Flag 8 of the type marks a native ad requested in the banner format
    private val nativeFormat = (type and 8) == 8

    @Throws(JSONException::class)
    override fun bid(request: BidRequest) {
        if (endPointId.isEmpty()) {
            onFailure(BidError(6, "Endpoint is not configured properly"))
            return
        }
        if (publisherId.isEmpty()) {
            onFailure(BidError(6, "PublisherId is not configured properly"))
            return
        }
        if (!NetworkState.isConnected()) {
            onFailure(BidError(2, "Not connection"))
            return
        }

        if (!VungleAds.isInitialized()) {
            onInternalError("Not initialized")
            return
        }
        // Format checks run only when the SDK config knows the placement; an unknown placement
        // skips them and goes on to the token.
        ConfigManager.getPlacement(placementId)?.also {
            Log.w("", "Vungle found placement: $it")
            // Type 2 needs an interstitial placement and 4 a rewarded one; type 1 needs a native,
            // MREC or non-MREC banner placement, depending on the native flag and the requested
            // size; any other type is invalid. Example: type 1 without the native flag and with
            // MEDIUM_RECTANGLE passes only if the placement is MREC.
            val invalidFormat = when (getAdType()) {
                2 -> !it.isInterstitial
                1 -> {
                    if (nativeFormat) {
                        !it.isNative
                    } else if (request.getSize() == AdSize.MEDIUM_RECTANGLE) {
                        !it.isMREC
                    } else !it.isBannerNonMREC
                }
                4 -> !it.isRewardedVideo
                else -> true
            }

            // Format is checked before the bidding flag, so a placement with the wrong format
            // reports the format error even if it is also not bidding.
            if (invalidFormat) {
                onFailure(BidError(6, "Invalid placement format"))
                return
            } else if (!it.headerBidding) {
                onFailure(BidError(6, "Placement is not bidding"))
                return
            }
        }
        val token = VungleAds.getBiddingToken(request.getContext())
        // A null token, or one shorter than 10 characters such as a 9-character token, fails with
        // code 2.
        if (token.isNullOrEmpty() || token.length < 10) {
            onFailure(BidError(2, "Bid token is empty"))
            return
        }

        val writer = request.beginRequest(1)
        request.writeImp(placementId, "Vungle", VungleAds.getSdkVersion(), writer)
        // The token goes into a nested object under the "vungle" key inside the impression.
        writer.key("")
            .`object`()
            .key("vungle")
            .`object`()
            .key("bid_token").value(token)
            .endObject()
            .endObject()

        // Native takes priority, so a banner-type request with the native flag writes only an
        // empty native object and no banner fields.
        if (nativeFormat || getAdType() == 8) {
            writer.key("native").`object`().endObject()
        } else if (getAdType() == 1) {
            writer.key("instl").value(0L)
            writer.key("banner").`object`().also {
                request.writeSize(it)
                it.key("pos").value(7L)
                it.key("topframe").value(1L)
                it.key("").`object`().also { ext ->
                    ext.key("placementtype").value("inline")
                    ext.key("playableonly").value(false)
                    ext.key("allowscustomclosebutton").value(false)
                }.endObject()
                it.key("btype")
                    .array()
                    .value(4L)
                    .endArray()
                it.key("battr")
                    .array()
                    .value(1L)
                    .value(2L)
                    .endArray()
            }.endObject()
        } else {
            // Any type other than 1 and 8, including 2 and 4, falls through to a video section
            // with fixed playback limits.
            writer.key("video").`object`().also {
                request.writeSize(it)
                it.key("mimes")
                    .array()
                    .value("video/mp4")
                    .endArray()
                it.key("protocols")
                    .array()
                    .value(2L)
                    .value(5L)
                    .endArray()
                it.key("skip").value(1L)
                it.key("skipmin").value(6L)
                it.key("skipafter").value(5L)
                it.key("minduration").value(0L)
                it.key("maxduration").value(60L)
                it.key("linearity").value(1L)
                it.key("minbitrate").value(250L)
                it.key("maxbitrate").value(9999L)
                it.key("boxingallowed").value(1L)
                it.key("playbackmethod")
                    .array()
                    .value(1L)
                    .value(2L)
                    .value(3L)
                    .value(4L)
                    .endArray()
                it.key("delivery")
                    .array()
                    .value(2L)
                    .endArray()
                it.key("pos").value(7L)
            }.endObject()
        }

        // The impression is closed before the app and device blocks are written; the last
        // endObject closes the root before it is serialized and sent.
        request.endImp(writer)
        request.writeApp(appId, publisherId, writer).endObject()
        request.writeDevice(writer).endObject()

        sendRequest(endPointId, writer.endObject().toString())
    }

    override fun createAgent(): MediationAgent {
        // The !! throws if no markup was received, so this must be called only after a bid
        // succeeds.
        val adMarkup = getAdMarkup()!!
        // Follows the same mapping as the format check in bid: 2 is interstitial, 1 is native or
        // banner by the native flag, 4 is rewarded, and any other type throws NotImplementedError.
        return when (getAdType()) {
            2 -> {
                VungleInterstitialAd(placementId, adMarkup)
            }
            1 -> {
                if (nativeFormat) VungleNativeAd(placementId, adMarkup)
                else VungleBannerAd(placementId, adMarkup)
            }
            4 -> {
                VungleRewardedAd(placementId, adMarkup)
            }
            else -> {
                throw NotImplementedError()
            }
        }
    }
}
