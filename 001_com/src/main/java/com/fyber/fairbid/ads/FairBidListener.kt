package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.mediation.MediationStartedListener

/**
 * The interface for the FairBid start callbacks.
 */
interface FairBidListener: MediationStartedListener {
    /**
     * Called when mediation has started successfully.
     */
    override fun mediationStarted()

    /**
     * Called when FairBid fails to start.
     *
     * @param errorMessage The error message.
     * @param errorCode The error code.
     */
    override fun mediationFailedToStart(errorMessage: String, errorCode: Int)
}
