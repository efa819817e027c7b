package com.velvovik.mediation.bidding

import android.content.Context
import android.os.Build
import com.cleversolutions.ads.AdSize
import org.json.JSONStringer
import java.util.UUID

/**
 * The bid request, written as OpenRTB JSON in the order that a bidder calls: [beginRequest] opens
 * the request and its one imp, [writeImp] names the imp, [writeSize] writes the size, [endImp]
 * closes the imp, [writeApp] opens the app and [writeDevice] the device, each left open for the
 * bidder to close.
 */
class BidRequest(private val context: Context, private val size: AdSize) {

    fun getContext(): Context = context

    fun getSize(): AdSize = size

    fun beginRequest(auctionType: Int): JSONStringer = JSONStringer().`object`()
        .key("id").value(UUID.randomUUID().toString())
        .key("at").value(auctionType.toLong())
        .key("imp").array().`object`()
        .key("id").value("1")

    fun writeImp(id: String, name: String, version: String, writer: JSONStringer): JSONStringer =
        writer.key("tagid").value(id)
            .key("displaymanager").value(name)
            .key("displaymanagerver").value(version)

    fun writeSize(writer: JSONStringer): JSONStringer =
        writer.key("w").value(size.width.toLong()).key("h").value(size.height.toLong())

    fun endImp(writer: JSONStringer): JSONStringer = writer.endObject().endArray()

    fun writeApp(appId: String, publisherId: String, writer: JSONStringer): JSONStringer =
        writer.key("app").`object`()
            .key("id").value(appId)
            .key("bundle").value(context.packageName)
            .key("publisher").`object`().key("id").value(publisherId).endObject()

    fun writeDevice(writer: JSONStringer, vararg fields: Pair<String, Any>): JSONStringer {
        writer.key("device").`object`()
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
        for ((key, value) in fields) writer.key(key).value(value)
        return writer
    }
}
