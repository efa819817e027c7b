package com.velvovik.mediation.bidding

/**
 * A bid error: 2 no connection or no answer, 3 no bid, 6 configuration, 0 not initialized or
 * internal.
 */
class BidError(val code: Int, val message: String)
