/*
 * Helpers shared by the Pangle adapters that turn SDK results into MediationAgent callbacks. Error
 * codes are sorted into failure categories, and a successful load stores the ad and its creative
 * id on the agent.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.MediationAgent

/**
 * Reads "tag_id" from the ad's extra info map; a null ad, a null map, a missing key or a
 * non-String value all give null.
 */
internal inline val PangleAd?.creativeId: String?
    get() = this?.mediaExtraInfo?.get("tag_id") as? String

/**
 * The three ranges are inclusive, so -5 and 40020 return true while 40035 returns false.
 */
internal fun isTemporaryError(code: Int): Boolean {
    return code in 40000..40034
            || code in -10..-3
            || code in 101..109
}

internal fun MediationAgent.handleLoadError(code: Int, message: String?) {
    when (code) {
        -11 -> {
            onAdFailedToLoad(message, 1001, 0)
        }
        -2, 601, 602 -> {
            onAdFailedToLoad(2)
        }
        10000 -> {
            onAdFailedToLoad("Not initialized", 0)
        }
        -16, 20001 -> {
            onAdFailedToLoad(message, 3)
        }
        else -> {
            // Example: code 105 is temporary and reports the message with 6, while code 500 is not
            // and reports "<message> Code: 500", where a null message is written as "null".
            if (isTemporaryError(code)) {
                onAdFailedToLoad(message, 6)
            } else {
                onAdFailedToLoad(message + " Code: " + code, 0)
            }
        }
    }
}

internal fun MediationAgent.handleLoadedAd(ad: PangleAd?): Boolean {
    if (ad != null) {
        creativeIdentifier = ad.creativeId
        (this as PangleAdapter).setAd(ad)
        return true
    }
    onAdFailedToLoad("Loaded but instance is lost", 0)
    return false
}
