package com.velvovik.mediation.bidding

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationOwner
import com.velvovik.sdk.base.TaskDispatcher
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The bidder base: a network's bidder writes the bid request in [bid] and sends it with
 * [sendRequest]; the won bid's markup is kept for [getAdMarkup] and [createAgent] makes the agent
 * that loads it. Every result goes to the [owner].
 */
abstract class Bidder(private val type: Int, val owner: MediationOwner, val placementId: String) {

    private var markup: String? = null

    /** The won bid's price, in CPM. */
    var price = 0.0
        private set

    /** The ad type: 1 banner, 2 interstitial, 4 rewarded, 8 native; flags above it are dropped. */
    fun getAdType(): Int = type.takeLowestOneBit()

    fun getAdMarkup(): String? = markup

    abstract fun bid(request: BidRequest)

    abstract fun createAgent(): MediationAgent

    fun onFailure(error: BidError) {
        TaskDispatcher.execute { owner.onBidResult(this, error) }
    }

    fun onInternalError(message: String) {
        onFailure(BidError(0, message))
    }

    /**
     * POSTs the bid request off the main thread. An answer without a bid is 3, no answer 2.
     */
    fun sendRequest(url: String, body: String) {
        Thread {
            val error = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                if (connection.responseCode != 200) BidError(3, "No bid")
                else {
                    val bid = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        .getJSONArray("seatbid").getJSONObject(0)
                        .getJSONArray("bid").getJSONObject(0)
                    price = bid.getDouble("price")
                    markup = bid.getString("adm")
                    null
                }
            } catch (e: Exception) {
                BidError(2, e.toString())
            }
            TaskDispatcher.post { owner.onBidResult(this, error) }
        }.start()
    }
}
