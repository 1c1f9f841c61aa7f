/*
 * Exposes banner ads as static calls to Java through @JvmStatic. Each public operation first
 * checks that FairBid has started, and show also checks TCF consent before that. It then parses
 * the placement ID through runWithPlacementId and hands the int to a private helper. The helpers
 * fetch shared singletons from FairBidInternal and cast them to concrete types: the banner
 * controller, auto-request controller, display manager and mediation manager. Show, refresh and
 * destroy hold the banner controller's monitor while they work on it, so these calls from
 * different threads do not interleave.
 */
package com.fyber.fairbid.ads

import android.app.Activity
import android.view.View
import com.fyber.FairBid
import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.BannerController
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.PausableRetryTask
import com.fyber.fairbid.PlacementIdCallback
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * FairBid class for banner operations.
 */
object Banner: AdHandler() {
    /**
     * This is a getter rather than a stored value and always yields BANNER. Every request,
     * impression count and loss report in this object uses it.
     */
    private val adType: Constants.AdType
        get() = Constants.AdType.BANNER

    /**
     * Requests, prepares and shows a banner ad for [placementId] on [activity].
     *
     * @param[placementId]: the placement ID for which the request should happen
     * @param[activity]: the activity which will be used to show the banner
     */
    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        // Delegates with default BannerOptions, so both overloads go through the same consent and
        // started checks.
        show(placementId, BannerOptions(), activity)
    }

    /**
     * Shows a banner ad for [placementId] on [activity] with banner settings specified by [options].
     *
     * @param[placementId]: the placement ID for which the request should happen
     * @param[options]: the BannerOptions object with the banner settings for this operation
     * @param[activity]: the activity which will be used to show the banner
     */
    @JvmStatic
    fun show(placementId: String, options: BannerOptions, activity: Activity) {
        // The consent check comes first and short-circuits. When consent is blocked, listeners
        // receive a show failure and assertStarted is never called.
        if (isTcfBlocked(adType, placementId, isShow = true)
            || !FairBid.assertStarted()
        ) {
            return
        }

        // showBanner runs only if the ID parses. An unparsable ID is logged and nothing is shown.
        runWithPlacementId(placementId) { id: Int -> showBanner(options, activity, id) }
    }

    /**
     * Hides the banner shown at placement [placementId].
     *
     * @param[placementId]: the placement ID for which the banner should be paused
     */
    @JvmStatic
    fun hide(placementId: String) {
        if (!FairBid.assertStarted()) {
            return
        }
        // Hiding needs no consent check, only a started FairBid and a parsable ID.
        runWithPlacementId(placementId) { id: Int -> pauseBanner(id) }
    }

    /**
     * Refreshes the banner shown at placement [placementId].
     *
     * @param[placementId]: the placement ID for which the banner should be refreshed
     */
    @JvmStatic
    fun refresh(placementId: String) {
        if (!FairBid.assertStarted()) {
            return
        }
        runWithPlacementId(placementId, PlacementIdCallback { id: Int -> refreshBanner(id) })
    }

    /**
     * Destroys the banner shown at placement [placementId].
     *
     * Automatic requests of that placement are disabled and the banner instance is destroyed.
     *
     * @param[placementId]: the placement ID for which the banner should be destroyed
     */
    @JvmStatic
    fun destroy(placementId: String) {
        if (!FairBid.assertStarted()) {
            return
        }
        runWithPlacementId(placementId, PlacementIdCallback { id: Int -> destroyBanner(id) })
    }

    /**
     * Sets a BannerListener object.
     *
     * @param[listener]: a BannerListener object
     */
    @JvmStatic
    fun setBannerListener(listener: BannerListener?) {
        // Unlike the other operations, this needs neither a started check nor a placement ID, so
        // it can be called before FairBid starts.
        FairBidInternal.getPlacementListeners().bannerListener.set(listener)
    }

    /**
     * Returns the impression depth for banners.
     */
    @JvmStatic
    val impressionDepth: Int
        get() {
            // The count comes from the mediation manager for the whole banner ad type, not for one
            // placement.
            val mediationProvider = (FairBidInternal.getMediationProvider()
                    as MediationManager)
            return mediationProvider.getImpressionCount(adType)
        }

    /**
     * Reports the loss of a bid for [placementId] to mediation.
     *
     * @param[placementId]: the placement ID for which the loss should be reported
     * @param[reason]: the specific reason why the demand was lost
     */
    @JvmStatic
    fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        if (!FairBid.assertStarted()) {
            return
        }
        // Loss reporting only requires that FairBid has started and that the ID parses; the reason
        // is passed through unchanged.
        runWithPlacementId(
            placementId
        ) { id: Int -> reportLoss(reason, id) }
    }

    private fun showBanner(options: BannerOptions, activity: Activity, id: Int) {
        val fairBid = FairBidInternal
        val bannerController = fairBid.getBannerController() as BannerController
        val displayManager = fairBid.displayManager()
        synchronized(bannerController) {
            // The request carries the parsed id and the options. Its internal banner options are
            // copied from options.internalOptions before the controller receives it.
            val mediationRequest = MediationRequest(
                adType,
                id,
                options
            ).also { it.internalBannerOptions = options.internalOptions }
            bannerController.showBanner(activity, mediationRequest, displayManager)
        }
    }

    private fun pauseBanner(id: Int) {
        val bannerController = FairBidInternal.getBannerController() as BannerController
        // A placement with no banner, or one whose view is already GONE, is left untouched, so
        // hide does nothing in those cases.
        val banner = bannerController.bannersByPlacementId[id]
        if (banner != null && banner.visibility != View.GONE) {
            bannerController.removeBannerFromContainer(banner.internalBannerOptions)
            banner.onBannerLoaded()
        }
    }

    private fun refreshBanner(id: Int) {
        val bannerController = FairBidInternal.getBannerController() as BannerController
        synchronized(bannerController) {
            // This return leaves both the synchronized block and the method, so refreshing a
            // placement that has no banner sends no event at all.
            val banner = bannerController.bannersByPlacementId[id] ?: return
            val refreshMode = banner.mediationRequest.internalBannerOptions?.refreshMode
            // Only the auto refresh mode reports its refresh interval
            val refreshInterval = if (refreshMode == BannerOptions.RefreshMode.AUTO) {
                banner.mediationRequest.bannerRefreshInterval
            } else {
                0
            }
            (banner.analyticsReporter as MediationEventReporter)
                .reportBannerRefreshTrigger(banner.mediationRequest, refreshInterval)
            // The refresh-triggered event has already been sent, whichever branch follows. Only
            // MANUAL mode whose refresh timer is a PausableRetryTask actually retries. AUTO, a
            // null mode or any other mode falls to the else branch, which sends a wrong-mode
            // analytics event instead.
            when (refreshMode) {
                BannerOptions.RefreshMode.MANUAL -> {
                    if (banner.refreshTimer is PausableRetryTask) {
                        Logger.debug("BannerView - Banner manual refresh called, let's proceed with the refresh.")
                        (banner.refreshTimer as PausableRetryTask).runOnce()
                    } else {
                        Logger.debug("BannerView - Banner manual refresh called now but for some unknown reason, the retry manager is not set to be manual, not proceeding with the refresh now. \uD83E\uDD84")
                    }
                }
                else -> {
                    Logger.debug("BannerView - Banner manual refresh called now but the banner is on refresh mode [$refreshMode], not performing a refresh now.")
                    val eventReporter = banner.analyticsReporter as MediationEventReporter
                    val mediationRequest = banner.mediationRequest
                    val event = eventReporter.eventFactory
                        .createEvent(AnalyticsEventType.BANNER_REFRESH_FAILED_WRONG_MODE)
                    val placementEvent = eventReporter.applyAutoRequestFlag(
                        event,
                        mediationRequest.adType,
                        mediationRequest.placementId
                    )
                    // The wrong-mode event carries the request data and the same refreshInterval
                    // as the triggered event, which in this branch is either the AUTO interval or
                    // 0.
                    placementEvent.requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
                    placementEvent.customParams.put("refresh_interval", refreshInterval)
                    eventReporter.eventSender.send(placementEvent, false)
                }
            }
        }
    }

    private fun destroyBanner(id: Int) {
        val fairBid = FairBidInternal
        val autoRequestController = fairBid.autoRequestController() as AutoRequestController
        // Auto requests are disabled before the banner is destroyed, and outside the controller
        // lock, so the destroyed placement is not requested again automatically.
        autoRequestController.disableAutoRequest(id)
        val bannerController = fairBid.getBannerController() as BannerController
        synchronized(bannerController) {
            bannerController.destroyBanner(id, null)
        }
    }

    /**
     * Reports a bid loss for a placement to mediation.
     *
     * @param reason the reason the bid was lost
     * @param placementId the placement id where the loss happened
     */
    private fun reportLoss(
        reason: LossNotificationReason,
        placementId: Int
    ) {
        val mediationProvider = (FairBidInternal.getMediationProvider()
                as MediationManager)
        // The loss is reported against the banner ad type and the parsed int id, not the original
        // string.
        mediationProvider.notifyLoss(adType, placementId, reason)
    }
}
