package com.velvovik.mediation

import com.velvovik.mediation.bidding.BidError
import com.velvovik.mediation.bidding.Bidder

/**
 * The owner of agents and bidders, implemented by the caller: every result and event is handed to
 * it.
 */
interface MediationOwner {

    /**
     * An agent's event: "loaded", "failed to load" (see [MediationAgent.errorMessage]), "shown",
     * "impression", "clicked", "completed", "closed" or "failed to show".
     */
    fun onAgentEvent(agent: MediationAgent, event: String)

    /**
     * A bidder's result: [error] is null when the bid was won and its markup kept.
     */
    fun onBidResult(bidder: Bidder, error: BidError?)
}
