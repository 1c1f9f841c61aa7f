/*
 * Public entry point for rewarded ads, following the same flow as interstitials. Public calls pass
 * consent and start gates, then runWithPlacementId turns the string ID into an Int. The static
 * workers then route to the MediationManager, DisplayManager2 or AutoRequestController from
 * FairBidInternal.analyticsRegistry, always with adType. Callbacks go to the listener stored by
 * setRewardedListener. request must have fetched an ad before show can display it. Queries fall
 * back to false, zero or default impression data when the SDK is not started or the ID is
 * malformed.
 */
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.DisplayManager2
import com.fyber.fairbid.ImpressionDataFactory2
import com.fyber.fairbid.ImpressionDataImpl
import com.fyber.fairbid.PlacementIdCallback
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.Locale

/**
 * Manages rewarded ads.
 */
object Rewarded: AdHandler() {

    /**
     * Static field for Java callers. Passing it on every downstream call keeps rewarded state
     * separate from the other ad types.
     */
    @JvmField
    val adType: Constants.AdType = Constants.AdType.REWARDED

    /**
     * Configures the [RewardedListener] in charge of the ad callbacks.
     *
     * @param rewardedListener The rewarded listener.
     */
    @JvmStatic
    fun setRewardedListener(rewardedListener: RewardedListener?) {
        // Stored in the shared listener registry's rewarded slot; null is accepted by the
        // signature.
        FairBidInternal.analyticsRegistry.listenerRegistry().rewardedListener.set(rewardedListener)
    }

    /**
     * Fetches available rewarded ad waterfalls. Request must succeed before call to [show]
     *
     * @param placementId rewarded placement Id.
     * @param requestOptions request options
     */
    @JvmStatic
    @JvmOverloads
    fun request(placementId: String, requestOptions: RequestOptions? = null) {
        // The TCF check runs before the start check, with isShow = false for the fetch path, so a
        // blocked request stops first.
        if (isTcfBlocked(adType, placementId, isShow = false)) {
            return
        }

        if (!FairBid.assertStarted()) {
            return
        }

        // requestAd runs only with a parsed Int ID, after both gates have passed.
        runWithPlacementId(placementId, PlacementIdCallback { requestAd(requestOptions, it) })
    }

    /**
     * Displays a fetched rewarded ad.
     *
     * @param placementId rewarded placement Id.
     *
     * @param activity [Activity] used to provide the current context.
     */
    @JvmStatic
    fun show(placementId: String, activity: Activity?) {
        // Delegates with null options.
        show(placementId, null, activity)
    }

    /**
     * Displays a fetched rewarded ad.
     *
     * @param placementId rewarded placement Id.
     *
     * @param rewardedOptions supported [ShowOptions].
     * @param activity [Activity] used to provide the current context.
     */
    @JvmStatic
    fun show(placementId: String, rewardedOptions: ShowOptions?, activity: Activity?) {
        // Uses the show variant of the consent check before the started assertion.
        if (isTcfBlocked(adType, placementId, isShow = true)) {
            return
        }

        if (!FairBid.assertStarted()) {
            return
        }

        // The options are named rewardedOptions here but go to showAd as ordinary ShowOptions.
        runWithPlacementId(placementId, PlacementIdCallback { showAd(rewardedOptions, it) })
    }

    /**
     * Check whether a fetched rewarded ad waterfall can be shown.
     *
     * @param placementId rewarded placement Id.
     * @return true if the SDK has a fetched rewarded ad and it can be shown.
     */
    @JvmStatic
    fun isAvailable(placementId: String): Boolean {
        // The parse check comes first, so an unparseable ID returns false without consulting
        // whether the SDK has started.
        val placementIdParsed = Utils.parseId(placementId)
        if (placementIdParsed == -1) {
            Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
            return false
        }

        // Short-circuit evaluation avoids touching the mediation provider before start.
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
        // The mediation manager is queried only when started and parseId did not return -1. Either
        // failure logs and falls through to the default below: not started gives a debug line, a
        // bad ID an error line.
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

        val priceAccuracy: ImpressionData.PriceAccuracy = ImpressionDataImpl.AUCTIONED
        // The default depends only on adType.placementType.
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
        // Performs no consent or started check before reaching the controller.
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
     * Returns the impression count for rewarded ads, or 0 if the SDK is not started.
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
        // Only the started state is checked; consent is not consulted for loss reports.
        if (!FairBid.assertStarted()) {
            return
        }

        runWithPlacementId(placementId, PlacementIdCallback { reportLoss(reason, it) })
    }

    /**
     * Backs request by wrapping type, parsed ID and options in a MediationRequest; the second
     * argument is null.
     */
    @JvmStatic
    fun requestAd(options: RequestOptions?, placementId: Int) {
        with(FairBidInternal.analyticsRegistry.mediationProvider() as MediationManager) {
            requestPlacement(MediationRequest(adType, placementId, options), null)
        }
    }

    /**
     * Backs show through the display manager.
     */
    @JvmStatic
    fun showAd(options: ShowOptions?, placementId: Int) {
        (FairBidInternal.analyticsRegistry.displayManager() as DisplayManager2).showAd(adType, placementId, options)
    }

    @JvmStatic
    fun enableAutoRequest(placementId: Int) {
        with(FairBidInternal.analyticsRegistry.autoRequestController() as AutoRequestController) {
            Logger.debug("AutoRequestController - Enabling auto-request for $placementId...")
            // Auto-request is switched on by setting the controller's placementEnabled entry to
            // true for this ID.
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
            // With three arguments this resolves to MediationManager.notifyLoss, not to the
            // two-argument public method above.
            notifyLoss(adType, placementId, lossNotificationReason)
        }
    }
}
