package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.ads.au

internal fun MediationAgent.handleLoadError(error: au) {
    when (error.code) {
        au.NO_SERVE -> {
            onAdFailedToLoad(3)
        }
        au.NOT_INITIALIZED -> {
            onAdFailedToLoad("Not initialized", 0)
        }
        au.INVALID_ADM -> {
            onAdFailedToLoad(error.message, 6)
        }
        else -> {
            onAdFailedToLoad(error.message + " Code: " + error.code, 0)
        }
    }
}
