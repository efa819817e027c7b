/*
 * Stand-in for a network's bid endpoint, which can't be had here: a local HTTP server on 127.0.0.1
 * that answers each OpenRTB bid request with a bid at its price, whose markup names the request's
 * placement (imp tagid) and carries a new creative id and a title.
 */
package endpoint

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class BidEndpoint(private val price: Double) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The last request body received. */
    @Volatile
    var lastRequest: String? = null
        private set

    val url: String get() = "http://127.0.0.1:${server.address.port}/openrtb"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            lastRequest = body
            val request = JSONObject(body)
            val imp = request.getJSONArray("imp").getJSONObject(0)
            val markup = JSONObject()
                .put("placement", imp.getString("tagid"))
                .put("creative", UUID.randomUUID().toString())
                .put("title", "Ad for " + imp.getString("tagid"))
            val bid = JSONObject().put("impid", imp.getString("id")).put("price", price)
                .put("adm", markup.toString())
            val answer = JSONObject().put("id", request.getString("id"))
                .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(bid))))
                .toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
