package com.velvovik.mediation.bidding

import android.content.Context
import android.os.Build
import com.cleversolutions.ads.f
import org.json.JSONStringer
import java.util.UUID

/**
 * The bid request, written as OpenRTB JSON in the order that a bidder calls: [a] (auction type)
 * opens the request and its one imp, [a] (id, name, version, writer) names the imp, [c] writes the
 * size, [a] (writer) closes the imp, [a] (appId, publisherId, writer) opens the app and [a]
 * (writer, fields) the device, each left open for the bidder to close.
 */
class b_2(private val context: Context, private val size: f) {

    fun a(): Context = context

    fun b(): f = size

    fun a(auctionType: Int): JSONStringer = JSONStringer().`object`()
        .key("id").value(UUID.randomUUID().toString())
        .key("at").value(auctionType.toLong())
        .key("imp").array().`object`()
        .key("id").value("1")

    fun a(id: String, name: String, version: String, writer: JSONStringer): JSONStringer =
        writer.key("tagid").value(id)
            .key("displaymanager").value(name)
            .key("displaymanagerver").value(version)

    fun c(writer: JSONStringer): JSONStringer =
        writer.key("w").value(size.width.toLong()).key("h").value(size.height.toLong())

    fun a(writer: JSONStringer): JSONStringer = writer.endObject().endArray()

    fun a(appId: String, publisherId: String, writer: JSONStringer): JSONStringer =
        writer.key("app").`object`()
            .key("id").value(appId)
            .key("bundle").value(context.packageName)
            .key("publisher").`object`().key("id").value(publisherId).endObject()

    fun a(writer: JSONStringer, vararg fields: Pair<String, Any>): JSONStringer {
        writer.key("device").`object`()
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
        for ((key, value) in fields) writer.key(key).value(value)
        return writer
    }
}
