package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.mediation.MediationStartedListener

/**
 * Listener notifying you whether the mediation started successfully or failed to start.
 */
public interface FairBidListener : MediationStartedListener {

    /**
     * Callback notifying you that the Mediation has been started successfully.
     */
    public fun mediationStarted()

    /**
     *  Callback notifying you that the Mediation failed to start.
     *  @param errorMessage description of the error
     *  @param errorCode identifier of the error
     */
    public fun mediationFailedToStart(errorMessage: String, errorCode: Int)
}
