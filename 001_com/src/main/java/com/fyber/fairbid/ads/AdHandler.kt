/*
 * Provides the base for public ad entry points. It turns a string placement ID into an int before
 * running an action, and it checks TCF consent before a load or show. Subclasses call isTcfBlocked
 * first and, when it returns false, pass their work to runWithPlacementId as a callback. An
 * unparsable ID is only logged, and the action never runs.
 */
package com.fyber.fairbid.ads

import com.fyber.fairbid.AdEventNotifier
import com.fyber.fairbid.ConsentPurpose
import com.fyber.fairbid.PlacementIdCallback
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils

/**
 * Handler class for ad operations, such as [Banner].
 */
abstract class AdHandler {
    /**
     * This method runs the input [PlacementIdCallback] in the case where [placementId]
     * is valid. In case the ID is not valid, logs an error.
     *
     * @param placementId The placement ID for which the input action should be run.
     * @param body A callback invoked if [placementId] is valid.
     */
    protected fun runWithPlacementId(placementId: String, body: PlacementIdCallback) {
        val parsedPlacementId = Utils.parseId(placementId)
        // parseId returns -1 for an ID it cannot parse
        if (parsedPlacementId != -1) {
            // The callback runs synchronously on the calling thread, before runWithPlacementId
            // returns.
            body.onPlacementId(parsedPlacementId)
        } else {
            Logger.error("Invalid placement ID: $placementId")
        }
    }

    /**
     * Returns true when consent for the FairBid purpose is blocked, and in that case also notifies
     * listeners of a failure. It sends a show failure when isShow is true and a load failure
     * otherwise. Only the load path receives adLoadListener. When consent is not blocked it has no
     * side effects and returns false.
     */
    protected open fun isTcfBlocked(
        adType: Constants.AdType,
        placementId: String,
        isShow: Boolean,
        adLoadListener: NativeAdLoadListener? = null
    ): Boolean {
        val fairBid = FairBidInternal
        val tcfConsentChecker = FairBidInternal.dependencies.tcfConsentChecker
        val blocked = tcfConsentChecker.isBlocked(ConsentPurpose.FAIRBID)
        if (blocked) {
            Logger.error("FairBid not started! Consent for TCF Purpose 1 (store and/or access information on a device) is required. FairBid will not run for this app session - grant the consent and restart the app.")
            // The notifier is built on each call from the shared placement listeners and main
            // handler, so failures go to whichever listeners are registered at that moment.
            val eventNotifier = AdEventNotifier(
                fairBid.getPlacementListeners(),
                fairBid.uiHandler()
            )
            if (isShow) {
                eventNotifier.notifyShowFailure(adType, placementId)
            } else {
                eventNotifier.notifyLoadFailure(adType, placementId, adLoadListener)
            }
        }
        return blocked
    }
}
