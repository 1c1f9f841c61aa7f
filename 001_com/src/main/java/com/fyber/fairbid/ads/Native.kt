/*
 * Public entry point for native ads. request checks TCF consent, then SDK start, and passes the
 * parsed integer ID to loadAd. loadAd stores the caller's NativeAdLoadListener for that placement
 * and then asks the MediationManager for the placement. Results are delivered to that per-request
 * listener rather than to a global one. Impression depth and loss reporting mirror the other ad
 * types, gated only on SDK start.
 */
package com.fyber.fairbid.ads

import com.fyber.FairBid
import com.fyber.fairbid.AdEventNotifier
import com.fyber.fairbid.ConsentPurpose
import com.fyber.fairbid.PlacementIdCallback
import com.fyber.fairbid.TcfConsentChecker
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Manages native ads.
 */
object Native: AdHandler() {

    @JvmField
    val adType: Constants.AdType = Constants.AdType.NATIVE

    /**
     * Fetches available native ad waterfalls. The [NativeAdLoadListener] is registered
     * for the placement and notified about the request result.
     *
     * @param placementId native placement Id.
     * @param loadListener a [NativeAdLoadListener] instance to notify about ad calls.
     * @param requestOptions request options
     */
    @JvmStatic
    @JvmOverloads
    fun request(placementId: String, loadListener: NativeAdLoadListener, requestOptions: RequestOptions? = null) {
        // Blocked consent is handled in place instead of through isTcfBlocked, because the
        // caller's load listener must be told about the failure.
        if ((FairBidInternal.componentHolder.tcfConsentChecker.value as TcfConsentChecker)
                .isBlocked(ConsentPurpose.FAIRBID)) {
            Logger.error("FairBid not started! Consent for TCF Purpose 1 (store and/or access " +
                    "information on a device) is required. FairBid will not run for this app " +
                    "session - grant the consent and restart the app.")
            // A fresh AdEventNotifier is built from the registry's listener registry and main
            // handler. The failure is sent straight to the given listener, even though the request
            // never started.
            FairBidInternal.analyticsRegistry.run {
                AdEventNotifier(listenerRegistry(), uiHandler())
            }.notifyLoadFailure(
                adType,
                placementId,
                loadListener
            )
            return
        }

        // Checked only after consent, so a consent-blocked request reports its failure even when
        // the SDK is not started.
        if (!FairBid.assertStarted()) {
            return
        }

        // The listener and options are captured in the callback and only used once the placement
        // ID parses.
        runWithPlacementId(placementId, PlacementIdCallback { loadAd(loadListener, requestOptions, it) })
    }

    /**
     * Returns the impression count for native ads, or 0 if the SDK is not started.
     */
    @JvmStatic
    fun getImpressionDepth(): Int =
        if (!FairBid.assertStarted()) 0
        else (FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager).getImpressionCount(adType)

    /**
     * Publishers should call this when the ad loses in an auction.
     */
    @JvmStatic
    fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        if (!FairBid.assertStarted()) {
            return
        }

        runWithPlacementId(placementId, PlacementIdCallback { reportLoss(reason, it) })
    }

    @JvmStatic
    fun loadAd(nativeAdLoadListener: NativeAdLoadListener, options: RequestOptions?, placementId: Int) {
        FairBidInternal.analyticsRegistry.run {
            // The listener is stored under the parsed ID before requestPlacement runs, so it is in
            // place when the result comes back. A later load for the same placement assigns over
            // it.
            listenerRegistry().placementListeners[placementId] = nativeAdLoadListener
            (mediationProvider() as MediationManager).also {
                it.requestPlacement(
                    MediationRequest(adType, placementId, options),
                    null
                )
            }
        }
    }

    @JvmStatic
    fun reportLoss(lossNotificationReason: LossNotificationReason, placementId: Int) {
        with(FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager) {
            notifyLoss(adType, placementId, lossNotificationReason)
        }
    }
}
