/*
 * Robolectric tests for the Unity, Vungle and Pangle adapters and the Vungle bidder. Each test
 * starts from a fresh app and a resumed Activity with Vungle set up for its placements. It loads
 * agents through load so the shared Recorder hears every event, then checks the recorded events,
 * the status fields and the ContentManager slot. The bidder test uses a local endpoint that keeps
 * the last request body, and checks a won bid and each configuration error.
 */
package com.velvovik

import android.app.Activity
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.velvovik.adapters.pangle.PangleInterstitialAd
import com.velvovik.adapters.unity.UnityBannerAd
import com.velvovik.adapters.unity.UnityInterstitialAd
import com.velvovik.adapters.vungle.VungleBannerAd
import com.velvovik.adapters.vungle.VungleBidder
import com.velvovik.adapters.vungle.VungleInterstitialAd
import com.velvovik.adapters.vungle.VungleNativeAd
import com.velvovik.adapters.vungle.VungleRewardedAd
import com.velvovik.internal.content.ContentManager
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.MediationAgent
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.internal.Placement
import com.vungle.ads.InterstitialAd
import endpoint.BidEndpoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val owner = Recorder()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        freshApp()
        activity = resumedActivity()
        // The flat placement is a banner that isn't bidding, used later for the Placement is not
        // bidding error.
        VungleAds.init(
            activity, "app", Placement("inter", "interstitial", true), Placement("reward", "rewarded", true),
            Placement("banner", "banner", true), Placement("native", "native", true), Placement("flat", "banner", false)
        )
    }

    /**
     * Sets the owner before requesting, so the loaded or failed event is recorded, and idles so
     * posted results arrive before the caller asserts.
     */
    private fun <T : MediationAgent> T.load(): T {
        owner = this@AdsTest.owner
        requestAd()
        idle()
        return this
    }

    /**
     * The creative c1 and the title Title are read back by the tests; a markup for another
     * placement triggers the code 6 error.
     */
    private fun markup(placement: String) =
        JSONObject().put("placement", placement).put("creative", "c1").put("title", "Title").toString()

    @Test
    fun unityInterstitialLoadsShowsCompletesAndCloses() {
        val ad = UnityInterstitialAd("video").load()
        assertTrue(ad.isAdCached())
        ad.showAd(activity)
        idle()
        // A Unity interstitial reports completed before closed, and impression right after shown,
        // since payments aren't awaited.
        assertEquals(listOf("loaded", "shown", "impression", "completed", "closed"), owner.events)
        // Calling the callbacks directly shows that the slot is taken on show start and released
        // on show complete.
        ad.onUnityAdsShowStart("video")
        assertEquals(ad, ContentManager.getShowingContent())
        ad.onUnityAdsShowComplete("video", null)
        assertNull(ContentManager.getShowingContent())
    }

    @Test
    fun unityErrorsMapToCodes() {
        val ad = UnityInterstitialAd("").load()
        assertEquals(6, ad.errorCode)
        assertEquals("Placement ID is empty", ad.errorMessage)
        // No fill and timeout give codes 3 and 2 with MediationAgent's messages; init failure
        // gives 0 with a fixed message, internal errors 0 with the SDK message.
        for ((error, code, message) in listOf(
            Triple(UnityAdsLoadError.NO_FILL, 3, "No fill"), Triple(UnityAdsLoadError.TIMEOUT, 2, "Timeout"),
            Triple(UnityAdsLoadError.INITIALIZE_FAILED, 0, "Not initialized"), Triple(UnityAdsLoadError.INTERNAL_ERROR, 0, "m")
        )) {
            ad.onUnityAdsFailedToLoad("", error, "m")
            assertEquals(code to message, ad.errorCode to ad.errorMessage)
        }
        owner.events.clear()
        ad.onUnityAdsShowFailure("", UnityAdsShowError.TIMEOUT, "m")
        ad.onUnityAdsShowFailure("", UnityAdsShowError.NOT_READY, "Show Invocation Timeout")
        assertEquals(listOf<String>(), owner.events)
        activity.finish()
        ad.showAd(activity)
        assertEquals("Target activity is finishing", ad.errorMessage)
    }

    @Test
    fun unityBannerSizeViewEventsAndDispose() {
        val banner = UnityBannerAd("banner").apply { sizeId = 1 }.load()
        val view = banner.getView()!!
        // sizeId 1 is the leaderboard, so the view is 728 wide.
        assertEquals(728, view.size.width)
        val parent = FrameLayout(activity)
        activity.setContentView(parent)
        parent.addView(view)
        view.performClick()
        banner.disposeAd()
        idle()
        assertEquals(0, parent.childCount)
        // The banner reports no shown event, only impression and click.
        assertEquals(listOf("loaded", "impression", "clicked"), owner.events)
        // An empty banner placement fails with code 0, unlike the interstitial's 6.
        assertEquals(0, UnityBannerAd("").load().errorCode)
    }

    @Test
    fun vungleInterstitialAndRewardedPlayOnce() {
        val ad = VungleInterstitialAd("inter", markup("inter")).load()
        assertEquals("c1", ad.creativeIdentifier)
        ad.showAd(activity)
        idle()
        VungleRewardedAd("reward", markup("reward")).load().showAd(activity)
        idle()
        ad.showAd(activity)
        idle()
        // The second show of the first interstitial fails, so each ad shows once; only the
        // rewarded ad adds completed.
        assertEquals(
            listOf("loaded", "shown", "impression", "closed", "loaded", "shown", "impression", "completed", "closed", "failed to show"),
            owner.events
        )
    }

    @Test
    fun vungleBannerAndNativeBuildTheirViews() {
        val banner = VungleBannerAd("banner", markup("banner")).apply { sizeId = 2 }.load()
        banner.create()
        val container = banner.getView()!!
        // sizeId 2 is the 300 x 250 rectangle; the width is 300 dp times density, as
        // createAdaptiveLayout computes, e.g. 300 px at density 1.
        assertEquals((300 * activity.resources.displayMetrics.density).toInt(), container.layoutParams.width)
        assertEquals(1, container.childCount)
        banner.disposeAd()
        assertNull(banner.getView())
        val native = VungleNativeAd("native", markup("native")).load()
        native.create()
        // The native ad's first child is the TextView holding the markup's title.
        assertEquals("Title", (native.getView()!!.getChildAt(0) as TextView).text)
    }

    @Test
    fun vungleErrorsMapThroughHandleLoadError() {
        // Empty markup is no fill, code 3; markup for the rewarded placement is code 6.
        assertEquals(3, VungleInterstitialAd("inter", "").load().errorCode)
        assertEquals(6, VungleInterstitialAd("inter", markup("reward")).load().errorCode)
        val ad = VungleBannerAd("banner", null)
        // Code 210 falls to handleLoadError's default branch: code 0, with the code appended to
        // the message.
        ad.onAdFailedToLoad(InterstitialAd(activity, "banner"), VungleError(210, "Ad is not loaded"))
        assertEquals(0 to "Ad is not loaded Code: 210", ad.errorCode to ad.errorMessage)
        setField(VungleAds, "appId", null)
        assertEquals("Not initialized", VungleInterstitialAd("inter", markup("inter")).load().errorMessage)
    }

    @Test
    fun vungleBidderChecksThenSendsTheBidRequest() = BidEndpoint(1.5).use { endpoint ->
        fun bid(type: Int, placement: String, url: String = endpoint.url, publisher: String = "pub", size: AdSize = AdSize(320, 50)): VungleBidder {
            owner.bids.clear()
            val bidder = VungleBidder(type, owner, placement, "app", publisher, url)
            bidder.bid(BidRequest(activity, size))
            for (i in 0 until 500) if (owner.bids.isEmpty()) Thread.sleep(10).also { idle() }
            return bidder
        }
        fun error() = owner.bids.single()!!.let { it.code to it.message }

        // Each type and placement pair must win at the endpoint's 1.5 price with no error and
        // create the agent class listed.
        for ((type, placement, agent) in listOf(
            Triple(2, "inter", VungleInterstitialAd::class.java), Triple(4, "reward", VungleRewardedAd::class.java),
            Triple(1, "banner", VungleBannerAd::class.java), Triple(9, "native", VungleNativeAd::class.java)
        )) {
            val bidder = bid(type, placement)
            assertNull(owner.bids.single())
            assertEquals(1.5, bidder.price, 0.0)
            assertEquals(agent, bidder.createAgent().javaClass)
            // The banner bid is not interstitial, instl 0, and carries an inline placement type.
            if (type == 1) JSONObject(endpoint.lastRequest!!).getJSONArray("imp").getJSONObject(0).let {
                assertEquals(0, it.getInt("instl"))
                assertEquals("inline", it.getJSONObject("banner").getJSONObject("").getString("placementtype"))
            }
        }
        // The last request is the native bid's, with its tag id, the Vungle bidding token, the
        // publisher id and a device object.
        val request = JSONObject(endpoint.lastRequest!!)
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("native", imp.getString("tagid"))
        assertEquals(VungleAds.getBiddingToken(activity), imp.getJSONObject("").getJSONObject("vungle").getString("bid_token"))
        assertEquals("pub", request.getJSONObject("app").getJSONObject("publisher").getString("id"))
        assertNotNull(request.getJSONObject("device"))

        // A missing endpoint, a missing publisher, a medium rectangle for the banner placement and
        // a non-bidding placement each fail with code 6.
        bid(2, "inter", url = "")
        assertEquals(6 to "Endpoint is not configured properly", error())
        bid(2, "inter", publisher = "")
        assertEquals(6 to "PublisherId is not configured properly", error())
        bid(1, "banner", size = AdSize.MEDIUM_RECTANGLE)
        assertEquals(6 to "Invalid placement format", error())
        bid(1, "flat")
        assertEquals(6 to "Placement is not bidding", error())
        setField(VungleAds, "appId", null)
        bid(2, "inter")
        assertEquals(0 to "Not initialized", error())
        // With no active network, NetworkState reports false; this runs after the app id is
        // cleared yet expects code 2, so the connection check comes first.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        bid(2, "inter")
        assertEquals(2 to "Not connection", error())
    }

    @Test
    fun pangleInterstitialLoadsShowsAndCloses() {
        val ad = PangleInterstitialAd("slot").load()
        assertEquals(36, ad.creativeIdentifier!!.length)
        ad.showAd(activity)
        idle()
        assertEquals(listOf("loaded", "shown", "impression", "closed"), owner.events)
    }

    @Test
    fun pangleErrorsMapToCodes() {
        val ad = PangleInterstitialAd("").load()
        assertEquals(6, ad.errorCode)
        // Each Pangle code must yield the listed code, message and delay; -11 alone gives code
        // 1001 with delay 0, and unknown 7 gets 0 with the code appended.
        for ((code, expected) in listOf(
            -11 to Triple(1001, "m", 0), 601 to Triple(2, "Timeout", -1), 10000 to Triple(0, "Not initialized", -1),
            20001 to Triple(3, "m", -1), 40005 to Triple(6, "m", -1), 7 to Triple(0, "m Code: 7", -1)
        )) {
            ad.onError(code, "m")
            assertEquals(expected, Triple(ad.errorCode, ad.errorMessage, ad.errorDelay))
        }
        // A null ad yields this load failure instead of loaded.
        ad.onAdLoaded(null)
        assertEquals("Loaded but instance is lost", ad.errorMessage)
    }
}
