package com.fyber.fairbid.ads

import com.fyber.FairBid
import com.fyber.fairbid.AdRequestDispatcher
import com.fyber.fairbid.AdNetworkType
import com.fyber.fairbid.NetworkPolicy
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidComponents
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * The shared Native instance
 */
public object Native : AdHandler() {

    private val adType = Constants.AdType.NATIVE

    /**
     * Call this method to request an ad for a given placementId.
     * The [NativeAdLoadListener] will be notified according to the mediation result state.
     *
     * If FairBid isn't started, nothing is requested.
     * @param placementId the placement ID that defines the monetization opportunity for this ad.
     * @param loadListener the load listener to be notified of success or failure.
     * @param options object that allows to make a custom request. Null by default.
     */
    @JvmOverloads
    @JvmStatic
    public fun request(placementId: String, loadListener: NativeAdLoadListener, options: RequestOptions? = null) {
        val components = FairBidComponents.instance
        val policy: NetworkPolicy = FairBidComponents.dependencies.networkPolicy.value
        // block ad request if the FAIRBID network is blocked
        if (policy.isBlocked(AdNetworkType.FAIRBID)) {
            Logger.error("FairBid not started! Consent for TCF Purpose 1 (store and/or access information on a " +
                    "device) is required. FairBid will not run for this app session - grant the consent and restart the app.")
            // The listener still receives a failure callback when the network is blocked; the
            // `also { return }` then ends `request`, so no started check or mediation request
            // follows.
            AdRequestDispatcher(components.requestController(), components.callbackHandler())
                .dispatchFailure(adType, placementId, loadListener)
                .also { return }
        }

        // This check runs after the blocked-network check, so a not-started SDK returns here
        // without notifying the listener at all.
        if (!FairBid.assertStarted()) {
            return
        }
        withPlacementId(placementId) { localPlacementId ->
            requestWithId(loadListener, options, localPlacementId)
        }
    }

    /**
     * Returns the current impression depth, or 0 if FairBid wasn't started.
     */
    @JvmStatic
    public val impressionDepth: Int
        get() = if (!FairBid.assertStarted()) {
            // A not-started SDK yields 0 instead of failing, so callers cannot tell this apart
            // from a real depth of 0.
            0
        } else {
            (FairBidComponents.instance.mediationManager() as MediationManager).getImpressionDepth(adType)
        }

    /**
     * Notify FairBid of the "lost reason" when another network has produced the winning bid
     * @param placementId the placement ID that triggered the request
     * @param reason the reason the bidding has been lost
     */
    @JvmStatic
    public fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        // Without a started SDK the loss notification is dropped without any log here.
        if (!FairBid.assertStarted()) {
            return
        }
        withPlacementId(placementId) { placementId ->
            notifyLossById(reason, placementId)
        }
    }

    private fun requestWithId(listener: NativeAdLoadListener, options: RequestOptions?, placementId: Int) {
        val components = FairBidComponents.instance
        val requestController = components.requestController()
        // The listener is stored under the numeric placement ID before the request starts, so it
        // is in place before any callback for this request can look it up.
        requestController.nativeLoadListeners[placementId] = listener

        val mediationManager = components.mediationManager() as MediationManager
        mediationManager.startRequest(
            MediationRequest(adType, placementId, options),
            null
        )
    }

    private fun notifyLossById(
        reason: LossNotificationReason,
        placementId: Int
    ) {
        val mm = FairBidComponents.instance.mediationManager() as MediationManager
        mm.notifyLoss(adType, placementId, reason)
    }
}
