/*
 * Drives the library end to end in one Robolectric test: it registers an Activity, lets the
 * consent dialog appear from a config and accepts it, loads and shows a Unity interstitial and
 * loads a Unity banner, then wins a Vungle banner bid from a local endpoint and loads its agent.
 * Every agent event and bid result reaches the one owner, which prints it. Work posted to the main
 * looper only runs at each idle call, so each step idles before the next one reads its outcome.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.ConsentFlow
import com.velvovik.adapters.unity.UnityBannerAd
import com.velvovik.adapters.unity.UnityInterstitialAd
import com.velvovik.adapters.vungle.VungleBidder
import com.velvovik.internal.ConfigData
import com.velvovik.internal.impl.AdsManagerBuilder
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.bidding.BidError
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.Bidder
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationOwner
import com.velvovik.sdk.android.R
import com.vungle.ads.VungleAds
import com.vungle.ads.internal.Placement
import endpoint.BidEndpoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's part, run under Robolectric as the host: the consent flow, Unity ads and a Vungle bid.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Robolectric holds main-looper tasks until this runs them, and TaskDispatcher.post and
     * postDelayed queue work there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val owner = object : MediationOwner {
        override fun onAgentEvent(agent: com.velvovik.mediation.MediationAgent, event: String) {
            println("${agent.javaClass.simpleName} ${agent.placementId}: $event")
        }

        override fun onBidResult(bidder: Bidder, error: BidError?) {
            println("Bid for ${bidder.placementId}: " + (error?.message ?: "won at ${bidder.price}"))
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Stores the application Context and this Activity as the foreground one;
        // MediationAgent.context and findActivity throw until this is done.
        ServiceLocator.setActivity(activity)

        // Consent flow, presented automatically once the config arrives
        val flow = ConsentFlow().setDismissListener { println("Consent flow dismissed with status $it") }
        val manager = ServiceLocator.getConsentManager()
        manager.applyConfig(AdsManagerBuilder().withConsentFlow(flow))
        manager.onDataReceived(ConfigData(1))
        idle()
        // The accept button must exist in the latest dialog, else the !! throws; with the simple
        // platform, either button reports status 3.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cas_consent_accept)!!.performClick()
        idle()

        // Unity interstitial and banner
        val interstitial = UnityInterstitialAd("video").also { it.owner = owner }
        interstitial.requestAd()
        idle()
        interstitial.showAd(activity)
        idle()
        val banner = UnityBannerAd("banner").also { it.owner = owner }
        banner.requestAd()
        idle()
        println("Unity banner view: ${banner.getView()}")

        // Vungle banner from a bid on the local endpoint
        VungleAds.init(activity, "app", Placement("banner_bid", "banner", true))
        BidEndpoint(2.5).use { endpoint ->
            val bidder = VungleBidder(1, owner, "banner_bid", "app", "publisher", endpoint.url)
            bidder.bid(BidRequest(activity, AdSize(320, 50)))
            // Polls up to 500 times at 10 ms, about 5 seconds, until the won bid's markup is
            // stored.
            for (i in 0 until 500) if (bidder.getAdMarkup() == null) Thread.sleep(10) else break
            idle()
            val agent = bidder.createAgent() as MediationBannerAgent
            agent.owner = owner
            agent.requestAd()
            idle()
            // The owner calls create before it reads getView, as MediationBannerAgent requires.
            agent.create()
            println("Vungle banner view: ${agent.getView()} holding ${(agent.getView() as android.view.ViewGroup).childCount} view")
        }
    }
}
