/*
 * Stand-in for the Yandex Mobile Ads exception that a banner's create() declares.
 */
package com.yandex.mobile.ads.nativeads

class NativeAdException(message: String) : Exception(message)
