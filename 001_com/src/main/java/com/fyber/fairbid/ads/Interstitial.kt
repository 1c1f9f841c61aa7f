/*
 * Public entry point for interstitial ads. Each public call first passes its checks: TCF consent,
 * then SDK start, or only one of them for some calls. It then goes through runWithPlacementId,
 * which hands the parsed integer placement ID to one of the static worker methods at the bottom.
 * The workers forward to the MediationManager, DisplayManager2 or AutoRequestController held by
 * FairBidInternal.analyticsRegistry, always tagged with adType. The expected order is: set a
 * listener, call request, optionally poll isAvailable, then show. The query methods return false,
 * zero or default impression data when the SDK is not started or the ID does not parse.
 */
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.DisplayManager2
import com.fyber.fairbid.ImpressionDataFactory2
import com.fyber.fairbid.ImpressionDataImpl
import com.fyber.fairbid.PlacementIdCallback
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.Locale

/**
 * Manages interstitial ads.
 */
object Interstitial: AdHandler() {

    /**
     * Exposed to Java as a static field. Every call into the registry components passes this
     * value, so their state stays scoped to the interstitial type.
     */
    @JvmField
    val adType: Constants.AdType = Constants.AdType.INTERSTITIAL

    /**
     * Configures the [InterstitialListener] in charge of the ad callbacks.
     *
     * @param interstitialListener The interstitial listener.
     */
    @JvmStatic
    fun setInterstitialListener(interstitialListener: InterstitialListener?) {
        // The parameter is nullable, so null is passed through to the registry's listener slot
        // unchanged.
        FairBidInternal.analyticsRegistry
            .listenerRegistry()
            .interstitialListener.set(interstitialListener)
    }

    /**
     * Fetches available interstitial ad waterfalls. Request must succeed before call to [show]
     *
     * @param placementId interstitial placement Id.
     * @param requestOptions request options
     */
    @JvmStatic
    @JvmOverloads
    fun request(placementId: String, requestOptions: RequestOptions? = null) {
        // Consent is checked before start. A consent-blocked request therefore returns here
        // without ever reaching the started assertion, and isShow = false marks this as the
        // request path.
        if (isTcfBlocked(adType, placementId, isShow = false)) {
            return
        }

        if (!FairBid.assertStarted()) {
            return
        }

        // The callback receives the placement ID already converted to Int, which is the form
        // requestAd and the mediation layer expect.
        runWithPlacementId(placementId, PlacementIdCallback { requestAd(requestOptions, it) })
    }

    /**
     * Displays a fetched interstitial ad.
     *
     * @param placementId interstitial placement Id.
     *
     * @param activity [Activity] used to provide the current context.
     */
    @JvmStatic
    fun show(placementId: String, activity: Activity?) {
        // Convenience overload that shows without options.
        show(placementId, null, activity)
    }

    /**
     * Displays a fetched interstitial ad.
     *
     * @param placementId interstitial placement Id.
     *
     * @param showOptions supported [ShowOptions].
     * @param activity [Activity] used to provide the current context.
     */
    @JvmStatic
    fun show(placementId: String, showOptions: ShowOptions?, activity: Activity?) {
        // Same gate order as request, but with isShow = true so the check runs for the display
        // path.
        if (isTcfBlocked(adType, placementId, isShow = true)) {
            return
        }

        if (!FairBid.assertStarted()) {
            return
        }

        // Display goes through DisplayManager2 rather than the mediation manager. An ad must
        // already have been fetched by request.
        runWithPlacementId(placementId, PlacementIdCallback { showAd(showOptions, it) })
    }

    /**
     * Check whether a fetched interstitial ad waterfall can be shown.
     *
     * @param placementId placement Id to check.
     * @return true if the SDK has a fetched interstitial ad and it can be shown.
     */
    @JvmStatic
    fun isAvailable(placementId: String): Boolean {
        // The ID is parsed before the started check, so a malformed ID is logged and rejected even
        // when the SDK has not started.
        val placementIdParsed = Utils.parseId(placementId)
        if (placementIdParsed == -1) {
            Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
            return false
        }

        // The && short-circuits, so the mediation provider is only cast and queried once
        // assertStarted returns true.
        return FairBid.assertStarted() &&
                (FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager)
                    .isAvailable(placementIdParsed, adType)
    }

    /**
     * Gets data about the ad that will be served next for this placement.
     * If the SDK is not started or the placement Id is invalid, default data for the placement type is returned.
     *
     * @param placementId placement Id to check.
     * @return an instance of [ImpressionData]
     */
    @JvmStatic
    fun getImpressionData(placementId: String): ImpressionData {
        // Only a started SDK with an ID that parses to something other than -1 reaches the
        // mediation manager. Example: started with parseId returning -1 logs an error; not started
        // logs a debug line. Both then fall through to the default data below.
        if (FairBid.assertStarted()) {
            val placementIdParsed = Utils.parseId(placementId)
            if (placementIdParsed == -1) {
                Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
            } else {
                return (FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager)
                    .getImpressionData(placementIdParsed, adType)
            }
        } else {
            Logger.debug("The SDK is not started yet")
        }

        // The fallback is built from adType.placementType alone, so it carries no
        // placement-specific values.
        val priceAccuracy: ImpressionData.PriceAccuracy = ImpressionDataImpl.AUCTIONED
        return ImpressionDataFactory2.create(
            adType.placementType
        )
    }

    /**
     * Enables auto-requesting for a specific placement id.
     * @param placementId the placement that will be enabled for auto-requesting
     **/
    @JvmStatic
    fun enableAutoRequesting(placementId: String) {
        // Unlike request and show, this goes straight to runWithPlacementId with no consent or
        // started check.
        runWithPlacementId(placementId, PlacementIdCallback { enableAutoRequest(it) })
    }

    /**
     * Disables auto-requesting for a specific placement id.
     * @param placementId the placement that will be disabled for auto-requesting
     **/
    @JvmStatic
    fun disableAutoRequesting(placementId: String) {
        runWithPlacementId(placementId, PlacementIdCallback { disableAutoRequest(it) })
    }

    /**
     * Returns the impression count for interstitial ads, or 0 if the SDK is not started.
     */
    @JvmStatic
    fun getImpressionDepth(): Int =
        if (!FairBid.assertStarted()) 0
        else (FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager).getImpressionCount(adType);

    /**
     * Publishers should call this when the ad loses in an auction.
     */
    @JvmStatic
    fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        // Loss reports are gated on start only; there is no TCF check on this path.
        if (!FairBid.assertStarted()) {
            return
        }

        runWithPlacementId(placementId, PlacementIdCallback { reportLoss(reason, it) })
    }

    /**
     * The worker behind request. It builds a MediationRequest from type, parsed ID and options,
     * and passes null as the second argument to requestPlacement.
     */
    @JvmStatic
    fun requestAd(options: RequestOptions?, placementId: Int) {
        with(FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager) {
            requestPlacement(MediationRequest(adType, placementId, options), null)
        }
    }

    /**
     * The worker behind show; the options may be null.
     */
    @JvmStatic
    fun showAd(options: ShowOptions?, placementId: Int) {
        (FairBidInternal.analyticsRegistry.displayManager() as DisplayManager2).showAd(adType, placementId, options)
    }

    @JvmStatic
    fun enableAutoRequest(placementId: Int) {
        with(FairBidInternal.analyticsRegistry.autoRequestController() as AutoRequestController) {
            Logger.debug("AutoRequestController - Enabling auto-request for $placementId...")
            // Enabling just records true for the placement in the controller's placementEnabled,
            // keyed by the parsed ID.
            placementEnabled[placementId] = true
        }
    }

    @JvmStatic
    fun disableAutoRequest(placementId: Int) {
        with(FairBidInternal.analyticsRegistry.autoRequestController() as AutoRequestController) {
            disableAutoRequest(placementId)
        }
    }

    @JvmStatic
    fun reportLoss(lossNotificationReason: LossNotificationReason, placementId: Int) {
        with(FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager) {
            // The three-argument notifyLoss resolves to the MediationManager receiver, not to this
            // object's two-argument String overload.
            notifyLoss(adType, placementId, lossNotificationReason)
        }
    }
}
