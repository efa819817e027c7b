/*
 * Reads connectivity from ConnectivityManager's active network info; with no active network it
 * reports false. It needs the library Context and throws before one is set.
 */
package com.velvovik.sdk.base.c

import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.internal.services.ServiceLocator

object NetworkState {

    /**
     * Whether the device has a network connection.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = ServiceLocator.getContextService().context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
