/*
 * Keeps at most one banner view per placement and at most one placement per screen slot. A slot is
 * either a caller-supplied container, keyed by its hash code, or a position value. showBanner
 * moves an existing loaded banner to a new slot, replaces it when its options differ, creates a
 * new one, or rejects the request when the slot is taken. destroyBanner cancels and removes a
 * banner exactly once. Display callbacks from the shared event stream run on executorService and
 * record each placement's last displayed ad, which a moved banner reports.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.View
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.BannerDisplayResult
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class BannerController(
    private val adLifecycleEventStream: PlacementEventDispatcher,
    private val analyticsReporter: MediationEventReporter,
    private val executorService: ScheduledThreadPoolExecutor,
    private val mainThreadExecutorService: HandlerExecutorService,
    private val activityProvider: ContextReference
) {
    /**
     * Registers onAdEvent with the event stream, and its callbacks run on executorService.
     */
    init {
        subscribeToAdEvents()
    }

    val bannersByPlacementId = ConcurrentHashMap<Int, BannerView2>()
    /**
     * Maps a slot key to the placement that owns it. Container hash codes and position values
     * share this one map.
     */
    private val bannersByContainerId = ConcurrentHashMap<Int, Int>()

    /**
     * Holds only requests whose display completed with true, as recorded by onAdDisplayed.
     */
    private val lastAdsByPlacementId = ConcurrentHashMap<Int, AdShowRequest>()

    fun showBanner(
        activity: Activity,
        request: MediationRequest,
        displayManager: DisplayManager
    ) {
        val placementId = request.placementId

        val bannerToUse: BannerView2? = bannersByPlacementId[placementId]

        // A request without options gets defaults written back onto it, so later code that reads
        // the request sees the same options.
        var internalOptions: InternalBannerOptions? = request.internalBannerOptions

        if (internalOptions == null) {
            internalOptions = InternalBannerOptions()
            request.internalBannerOptions = internalOptions
        }

        // Reports whether the target slot is taken and by which placement id. If this placement's
        // own banner is pending destroy or not visible, it reports the slot as free without
        // checking it. The occupant can be this same placement, for example when it is shown again
        // at the slot it already uses.
        fun bannerViewExists(): Pair<Boolean, Int?> {
            if (bannerToUse != null && (bannerToUse.waitingDestroy.get() || bannerToUse.visibility != View.VISIBLE)) {
                return false to null
            }

            return if (internalOptions.container != null) {
                val key = internalOptions.container.hashCode()
                if (bannersByContainerId.containsKey(key)) true to bannersByContainerId[key]!!
                else false to null
            } else {
                if (bannersByContainerId.containsKey(internalOptions.position)) true to bannersByContainerId[internalOptions.position]!!
                else false to null
            }
        }

        val (exists, bannerId) = bannerViewExists()

        // For a live banner on this placement, the view is moved if only its slot differs.
        // Otherwise the banner is replaced.
        if (bannerToUse != null && !bannerToUse.waitingDestroy.get()) {
            if (bannerToUse.internalBannerOptions.equalsExceptPositionOrContainer(internalOptions)) {
                // Moving is refused while the target slot is occupied, and also while the banner
                // has not finished loading.
                if (exists) {
                    Logger.debug("BannerController - can't swap views now, banner (placement id - $bannerId) is currently using it")
                } else if (bannerToUse.loadedFuture.isDone) {
                    Logger.debug("BannerController - swapping views")
                    val oldInternalOptions = bannerToUse.internalBannerOptions

                    // A supplied container takes precedence. Without one, the banner is placed
                    // directly using the options and the current framework.
                    val popupToUse = internalOptions.container?.let {
                        UserViewPopupContainer(it)
                    } ?: DirectPopupContainer(
                        internalOptions,
                        Framework.framework
                    )

                    val success = bannerToUse.showWithOptions(
                        internalOptions,
                        popupToUse
                    )

                    // The old slot is released and the new one claimed only on success. reshow and
                    // the paused event run either way.
                    if (success) {
                        removeBannerFromContainer(oldInternalOptions)

                        bannersByPlacementId[placementId] = bannerToUse

                        bannerToUse.internalBannerOptions.container?.let {
                            container -> bannersByContainerId[container.hashCode()] = placementId
                        } ?: run {
                            bannersByContainerId[bannerToUse.internalBannerOptions.position] = placementId
                        }
                    }

                    bannerToUse.reshow()

                    // The paused event carries the last ad this placement displayed, or null if
                    // none was recorded.
                    val lastAd = lastAdsByPlacementId[placementId]
                    adLifecycleEventStream.eventStream.sendEvent(
                        AdPausedEvent(
                            request.placementId,
                            request.adUnitId,
                            request.requestId,
                            lastAd
                        )
                    )
                } else {
                    Logger.warn("BannerController - can't swap views now, banner (placement id - $bannerId) is not yet loaded")
                }
            } else if (exists && bannerId != placementId) {
                adLifecycleEventStream.send(
                    request,
                    BannerDisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "There's already a banner (placement id - $bannerId) at this location. Please destroy it first.",
                            RequestFailure.CANCELED
                        )
                    ),
                    null,
                    null
                )
            } else {
                // Uses the same monitor as the @Synchronized destroyBanner, which is reentrant.
                // The old banner is cancelled and its slot freed before the replacement is
                // registered.
                synchronized(this) {
                    destroyBanner(placementId, null)
                }

                Logger.debug("BannerController - Creating a new banner ad")

                val newBannerView =
                    BannerView2(
                        activity,
                        placementId,
                        request,
                        this,
                        executorService,
                        mainThreadExecutorService,
                        displayManager,
                        analyticsReporter,
                        activityProvider,
                        ServiceLocator.instance.bannerConfig.value
                    )

                // Both maps are filled before show is called, so the slot counts as taken from
                // this point on.
                bannersByPlacementId[placementId] = newBannerView

                newBannerView.internalBannerOptions.container?.let {
                    container -> bannersByContainerId[container.hashCode()] = placementId
                } ?: run {
                    bannersByContainerId[newBannerView.internalBannerOptions.position] = placementId
                }

                val popupToUse = newBannerView.internalBannerOptions.container?.let {
                    UserViewPopupContainer(it)
                } ?: DirectPopupContainer(
                    newBannerView.internalBannerOptions,
                    Framework.framework
                )

                newBannerView.show(activity, popupToUse)
            }
        } else {
            // With no live banner on this placement and the slot already taken, the request gets a
            // CANCELED display error instead of a banner.
            if (exists) {
                adLifecycleEventStream.send(
                    request,
                    BannerDisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "There's already a banner (placement id - $bannerId) at this location. Please destroy it first.",
                            RequestFailure.CANCELED
                        )
                    ),
                    null,
                    null
                )
            } else {
                // Same creation path as the replacement branch, but with nothing to destroy first.
                Logger.debug("BannerController - Creating a new banner ad")

                val newBannerView =
                    BannerView2(
                        activity,
                        placementId,
                        request,
                        this,
                        executorService,
                        mainThreadExecutorService,
                        displayManager,
                        analyticsReporter,
                        activityProvider,
                        ServiceLocator.instance.bannerConfig.value
                    )

                bannersByPlacementId[placementId] = newBannerView

                newBannerView.internalBannerOptions.container?.let {
                    container -> bannersByContainerId[container.hashCode()] = placementId
                } ?: run {
                    bannersByContainerId[newBannerView.internalBannerOptions.position] = placementId
                }

                val popupToUse = newBannerView.internalBannerOptions.container?.let {
                    UserViewPopupContainer(it)
                } ?: DirectPopupContainer(
                    newBannerView.internalBannerOptions,
                    Framework.framework
                )

                newBannerView.show(activity, popupToUse)
            }
        }
    }

    /**
     * Only the caller whose compareAndSet flips waitingDestroy runs the teardown, and any later
     * caller returns early. The banner is removed from the placement map first in either case.
     * canLoadAgain is false only for NO_FILL, so the null passed by showBanner gives true.
     */
    @Synchronized
    fun destroyBanner(
        placementId: Int,
        requestFailure: RequestFailure?
    ) {
        val bannerView = bannersByPlacementId.remove(placementId)

        if (bannerView != null) {
            val cancelled = bannerView.waitingDestroy.compareAndSet(false, true)

            if (cancelled) {
                bannerView.mediationRequest.setCancelled(true)
                bannerView.refreshRequest?.setCancelled(true)
            }

            if (!cancelled) {
                // lost race
                return
            } else {
                removeBannerFromContainer(bannerView.internalBannerOptions)

                val canLoadAgain = requestFailure != RequestFailure.NO_FILL

                bannerView.destroy(canLoadAgain)
            }
        }
    }

    /**
     * Frees the slot the options point to: the container's hash code when a container is set,
     * otherwise the position.
     */
    fun removeBannerFromContainer(internalOptions: InternalBannerOptions) {
        if (internalOptions.container != null) {
            bannersByContainerId.remove(internalOptions.container.hashCode())
        } else {
            bannersByContainerId.remove(internalOptions.position)
        }
    }

    private fun subscribeToAdEvents() {
        adLifecycleEventStream.addEventListener(this::onAdEvent, executorService)
    }

    /**
     * Non-banner events are ignored. For banner show requests, a display listener is attached.
     */
    private fun onAdEvent(event: AdEvent) {
        if (event.adType != Constants.AdType.BANNER) {
            return
        }

        if (event is AdShowRequest) {
            addDisplayListener(event)
        }
    }

    private fun addDisplayListener(adShowRequest: AdShowRequest) {
        adShowRequest.adDisplay.adDisplayedListener.addListener(
            { displayed: Boolean?, _: Throwable? ->
                onAdDisplayed(
                    adShowRequest,
                    displayed
                )
            }, executorService
        )
    }

    /**
     * A null or false result, including one completed with an error, leaves the previous entry in
     * place.
     */
    private fun onAdDisplayed(adShowRequest: AdShowRequest, displayed: Boolean?) {
        if (displayed == true) {
            lastAdsByPlacementId[adShowRequest.mediationRequest.placementId] = adShowRequest
        }
    }
}

/**
 * The name MediationManager and BannerRequestHandler give the banner controller.
 */
internal typealias BannerController2 = BannerController
