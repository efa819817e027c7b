/*
 * Holds the ConsentFlow for the consent manager; withConsentFlow chains, and getConsentFlow is
 * null until it is called.
 */
package com.velvovik.internal.impl

import com.cleversolutions.ads.ConsentFlow

class AdsManagerBuilder {

    private var consentFlow: ConsentFlow? = null

    fun withConsentFlow(flow: ConsentFlow): AdsManagerBuilder {
        consentFlow = flow
        return this
    }

    fun getConsentFlow(): ConsentFlow? = consentFlow
}
