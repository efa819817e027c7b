/*
 * Maps Vungle load errors to agent failures: no serve gives 3, No fill; not initialized gives 0;
 * invalid markup gives 6; any other gives 0 with " Code: " and the code appended.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.ads.VungleError

internal fun MediationAgent.handleLoadError(error: VungleError) {
    when (error.code) {
        VungleError.NO_SERVE -> {
            onAdFailedToLoad(3)
        }
        VungleError.NOT_INITIALIZED -> {
            onAdFailedToLoad("Not initialized", 0)
        }
        VungleError.INVALID_ADM -> {
            onAdFailedToLoad(error.message, 6)
        }
        else -> {
            onAdFailedToLoad(error.message + " Code: " + error.code, 0)
        }
    }
}
