/*
 * Tracks one banner view per placement and which screen location each placement occupies, keyed by
 * a container's hashCode or by a position. showBanner builds a MediationRequest and hands it to
 * showBannerWithRequest. That method either moves the placement's existing view to a new location,
 * rejects the request because another placement holds the location, or removes the old view and
 * builds a new one. hide and removeBanner free the location entry, and removeBanner also drops the
 * view. A display listener registered at construction records show requests whose ads displayed
 * successfully, and a later swap attaches the recorded request to the BannerRequest it sends.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.View
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.DisplayResultEvent
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

class BannerManager(
    private val adLifecycleEventStream: DisplayResultReporter,
    private val analyticsReporter: WaterfallAnalyticsReporter,
    private val executorService: ScheduledThreadPoolExecutor,
    private val mainThreadExecutorService: MainThreadExecutor,
    private val screenUtils: ScreenUtils,
    private val activityProvider: ContextReference
) : BannerController {

    /**
     * Init blocks and property initializers run in declaration order, so this runs before the maps
     * below are set. Registering only stores the callback, which reads showEventsByPlacement when
     * it fires on executorService.
     */
    init {
        registerLifecycleListener()
    }

    /**
     * Live banner view per placement id; an entry is overwritten when the placement gets a new
     * view and dropped by removeBanner.
     */
    private val bannerViews = ConcurrentHashMap<Int, BannerView2>()
    /**
     * Maps a location key to the placement occupying it: the container's hashCode when the options
     * carry a container, otherwise the position value, both stored in this one Int-keyed map.
     */
    private val placementIdsByContainer = ConcurrentHashMap<Int, Int>()
    /**
     * Last show request per placement whose ad reported a successful display; a swap reads it for
     * the BannerRequest it publishes.
     */
    private val showEventsByPlacement = ConcurrentHashMap<Int, PlacementShowRequest>()

    private fun registerLifecycleListener() {
        adLifecycleEventStream.addDisplayListener(EventStream.EventListener { event ->
            if (event.adType == Constants.AdType.BANNER && event is PlacementShowRequest) {
                // Only banner show requests are tracked; other ad types and other event kinds are
                // ignored.
                listenForDisplayed(event)
            }
        }, executorService)
    }

    /**
     * When entered from here, the manager's lock is held for the whole of showBannerWithRequest.
     */
    @Synchronized
    override fun showBanner(
        placementId: Int,
        options: BannerOptions,
        activity: Activity,
        displayManager: DisplayManagerImpl
    ) {
        // Copies the caller's internal options onto the request, so the container, position and
        // refresh mode later read from mediationRequest match them.
        val mediationRequest = MediationRequest(Constants.AdType.BANNER, placementId, options).apply {
            internalBannerOptions = options.internalOptions
        }

        showBannerWithRequest(activity, mediationRequest, displayManager)
    }

    override fun showBannerWithRequest(
        activity: Activity,
        mediationRequest: MediationRequest,
        displayManager: DisplayManager
    ) {
        // The placement's existing view, if any, decides between swapping it, rejecting the
        // request or rebuilding below.
        val previousBanner = bannerViews[mediationRequest.placementId]
        // A request without internal options gets default ones, written back to the request so
        // later readers see this same object.
        val internalBannerOptions = mediationRequest.internalBannerOptions ?: InternalBannerOptions().also {
            mediationRequest.internalBannerOptions = it
        }

        // Works out whether the target location is taken and by which placement. A previous banner
        // pending destroy or not VISIBLE makes the location count as free regardless of the maps.
        // Otherwise a set container is looked up by hashCode, and only without a container is the
        // position looked up. Example: no container, and placement 7 registered at this position,
        // gives (true, 7).
        val (thereAlreadyIsABanner, presentPlacementId) = run {
            val container = internalBannerOptions.container

            when {
                previousBanner != null && (previousBanner.waitingDestroy.get() ||
                        previousBanner.visibility != View.VISIBLE) -> false to null

                container != null -> {
                    // A container that is set but not registered counts as free; the position key
                    // is not consulted as a fallback.
                    if (placementIdsByContainer.containsKey(container.hashCode()))
                        true to placementIdsByContainer[container.hashCode()]!! else
                        false to null
                }

                placementIdsByContainer.containsKey(internalBannerOptions.position) ->
                    true to placementIdsByContainer[internalBannerOptions.position]!!

                else -> false to null
            }
        }

        //if we find an active ad at the same position we check is we can swap the banner within the same view
        //if not, we destroy the previous ad
        if (previousBanner != null && !previousBanner.waitingDestroy.get()) {
            //if the options match apart from position or container, we swap the ad without destroying the view
            if (previousBanner.internalBannerOptions.equalsExceptPositionOrContainer(internalBannerOptions)) {
                // Reached even when the occupant is this same placement; nothing moves and no
                // event is published.
                if (thereAlreadyIsABanner) {
                    Logger.debug("BannerController - can't swap views now, banner (placement id - $presentPlacementId) is currently using it")
                } else {
                    // Swapping needs the previous view's load to have finished; otherwise only a
                    // warning is logged.
                    if (previousBanner.loadedFuture.isDone) {
                        Logger.debug("BannerController - swapping views")
                        // Old options are kept before reshow, so the old location key is still
                        // known if reshow changes the banner's options.
                        val oldOptions = previousBanner.internalBannerOptions
                        val container = internalBannerOptions.container
                        // An explicit container wins; under the unity3d framework a popup
                        // container is used; otherwise the view is attached according to the
                        // options.
                        val containerToUse = when {
                            container != null -> BannerViewContainer(container)
                            "unity3d" == Framework.framework -> PopupViewPopupContainer(
                                internalBannerOptions,
                                screenUtils,
                                this
                            )
                            else -> BannerViewAttacher(internalBannerOptions)
                        }
                        // Location maps change only when reshow returns true; makeVisible and the
                        // BannerRequest below run either way.
                        if (previousBanner.reshow(internalBannerOptions, containerToUse)) {
                            if (oldOptions.container != null) {
                                // Frees the old location under the same key scheme used when it
                                // was registered.
                                placementIdsByContainer.remove(oldOptions.container?.hashCode() ?: 0)
                            } else {
                                placementIdsByContainer.remove(oldOptions.position)
                            }

                            bannerViews[mediationRequest.placementId] = previousBanner

                            // Registers the location taken from the banner's options as they stand
                            // after reshow: the container hash if one is set, otherwise the
                            // position.
                            previousBanner.internalBannerOptions.apply {
                                this.container?.let {
                                    placementIdsByContainer[it.hashCode()] = mediationRequest.placementId
                                } ?: placementIdsByContainer.put(position, mediationRequest.placementId)
                            }
                        }
                        previousBanner.makeVisible()
                        // Null when this placement never reported a successful display;
                        // BannerRequest receives it as is.
                        val showEvent = showEventsByPlacement[mediationRequest.placementId]
                        // Announces the swapped banner on the lifecycle stream with the request's
                        // placement id, ad unit id and request id.
                        adLifecycleEventStream.eventStream.sendEvent(
                            BannerRequest(
                                mediationRequest.placementId,
                                mediationRequest.adUnitId,
                                mediationRequest.requestId,
                                showEvent
                            )
                        )
                    } else {
                        Logger.warn("BannerController - can't swap views now, banner (placement id - $presentPlacementId) is not yet loaded")
                    }
                }
            } else if (thereAlreadyIsABanner && presentPlacementId != mediationRequest.placementId) {
                // Options differ and another placement holds the location, so the request fails
                // with a CANCELED internal error instead of displacing that banner.
                adLifecycleEventStream.publishDisplayResult(
                    DisplayResultEvent(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "There's already a banner (placement id - $presentPlacementId) at this location. Please destroy it first.",
                            RequestFailure.CANCELED
                        )
                    ), mediationRequest, null, null
                )
            } else {
                // Options differ and the location is free or held by this placement. The old view
                // is removed (cancelled, location freed, destroyed once loaded) before a new one
                // is built, under the same monitor that the @Synchronized methods use.
                synchronized(this@BannerManager) {
                    // A null fetch result is not NO_FILL, so removeBanner passes true to
                    // destroyWhenLoaded.
                    removeBanner(mediationRequest.placementId, null)
                }
                Logger.debug("BannerController - Creating a new banner ad")

                BannerView2(
                    weakReferenceProvider = activity,
                    placementId = mediationRequest.placementId,
                    mediationRequest = mediationRequest,
                    bannerController = this,
                    executorService = executorService,
                    mainThreadExecutorService = mainThreadExecutorService,
                    displayManager = displayManager,
                    analyticsReporter = analyticsReporter,
                    activityProvider = activityProvider,
                    deviceInfo = DeviceInfo.getDeviceInfo()
                ).also { newBanner ->
                    bannerViews[mediationRequest.placementId] = newBanner

                    // Claims the location before show is called: the container hash when set,
                    // otherwise the position, matching how hide and removeBanner free it.
                    newBanner.internalBannerOptions.apply {
                        container?.let {
                            placementIdsByContainer[it.hashCode()] = mediationRequest.placementId
                        } ?: placementIdsByContainer.put(position, mediationRequest.placementId)
                    }

                    // Same container choice as in the swap path, made from the new view's options.
                    newBanner.show(
                        activity,
                        with(newBanner.internalBannerOptions) {
                            when {
                                container != null -> BannerViewContainer(container)
                                "unity3d" == Framework.framework -> PopupViewPopupContainer(
                                    this,
                                    screenUtils,
                                    this@BannerManager
                                )
                                else -> BannerViewAttacher(this)
                            }
                        }
                    )
                }
            }
        }
        //there is no active banner for this placement:
        //if its location is already occupied, we abort
        //if not, we give it to our new ad request
        else if (thereAlreadyIsABanner) {
            // The placement has no live banner, or only one pending destroy, and the location is
            // taken, so the request fails with CANCELED rather than replacing the other
            // placement's banner.
            adLifecycleEventStream.publishDisplayResult(
                DisplayResultEvent(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "There's already a banner (placement id - $presentPlacementId) at this location. Please destroy it first.",
                        RequestFailure.CANCELED
                    )
                ), mediationRequest, null, null
            )
        } else {
            // The location is free and the placement's banner is absent or pending destroy. A new
            // view is built without calling removeBanner, and it overwrites any pending entry in
            // bannerViews.
            Logger.debug("BannerController - Creating a new banner ad")

            BannerView2(
                weakReferenceProvider = activity,
                placementId = mediationRequest.placementId,
                mediationRequest = mediationRequest,
                bannerController = this,
                executorService = executorService,
                mainThreadExecutorService = mainThreadExecutorService,
                displayManager = displayManager,
                analyticsReporter = analyticsReporter,
                activityProvider = activityProvider,
                deviceInfo = DeviceInfo.getDeviceInfo()
            ).also { newBanner ->
                bannerViews[mediationRequest.placementId] = newBanner

                // Same location claim and container choice as in the replace branch above.
                newBanner.internalBannerOptions.apply {
                    container?.let {
                        placementIdsByContainer[it.hashCode()] = mediationRequest.placementId
                    } ?: placementIdsByContainer.put(position, mediationRequest.placementId)
                }

                newBanner.show(
                    activity,
                    with(newBanner.internalBannerOptions) {
                        when {
                            container != null -> BannerViewContainer(container)
                            "unity3d" == Framework.framework -> PopupViewPopupContainer(
                                this,
                                screenUtils,
                                this@BannerManager
                            )
                            else -> BannerViewAttacher(this)
                        }
                    }
                )
            }
        }
    }

    /**
     * A missing or GONE banner is ignored. Otherwise the location is freed so another placement
     * can take it, then the view is handed to attachWhenLoaded; the banner stays in bannerViews.
     */
    override fun hide(placementId: Int) {
        bannerViews[placementId].also { banner ->
            if (banner == null || banner.visibility == View.GONE) return
            //free the location taken by this banner before hiding it
            val internalBannerOptions = banner.internalBannerOptions
            if (internalBannerOptions.container != null) {
                placementIdsByContainer.remove(internalBannerOptions.container?.hashCode() ?: 0)
            } else {
                placementIdsByContainer.remove(internalBannerOptions.position)
            }

            banner.attachWhenLoaded()
        }
    }

    @Synchronized
    override fun destroyBanner(placementId: Int) {
        // Destroying is removal with no fetch result, which removeBanner treats as anything other
        // than NO_FILL.
        removeBanner(placementId, null)
    }

    @Synchronized
    override fun removeBanner(placementId: Int, fetchResult: RequestFailure?) {
        // The view leaves bannerViews first; if cancel returns false, its location entry stays and
        // destroyWhenLoaded is not called.
        bannerViews.remove(placementId)?.also { banner ->
            if (!banner.cancel()) return

            val internalBannerOptions = banner.internalBannerOptions
            if (internalBannerOptions.container != null) {
                placementIdsByContainer.remove(internalBannerOptions.container?.hashCode() ?: 0)
            } else {
                placementIdsByContainer.remove(internalBannerOptions.position)
            }

            // The flag is false only for NO_FILL; every other result, including null, passes true.
            banner.destroyWhenLoaded(fetchResult != RequestFailure.NO_FILL)
        }
    }

    @Synchronized
    override fun refreshBanner(placementId: Int) {
        // Unknown placements do nothing. Otherwise a refresh trigger is always reported first,
        // then the mode decides whether a refresh actually runs.
        bannerViews[placementId]?.also { banner ->
            val refreshMode = banner.mediationRequest.internalBannerOptions?.refreshMode
            // The reported interval is the request's refresh interval in AUTO mode and 0
            // otherwise; a MANUAL banner, for example, reports 0.
            val refreshInterval = if (refreshMode == BannerOptions.RefreshMode.AUTO)
                banner.mediationRequest.bannerRefreshInterval else 0
            banner.analyticsReporter.onBannerRefreshTrigger(
                banner.mediationRequest,
                refreshInterval,
            )
            // A null refresh mode falls into the else branch and is reported as a wrong mode.
            when (refreshMode) {
                BannerOptions.RefreshMode.MANUAL -> {
                    val scheduler = banner.refreshScheduler
                    // A MANUAL banner whose scheduler is not a ManualRetryManager only logs and
                    // skips, with no failure report.
                    if (scheduler is ManualRetryManager) {
                        Logger.debug("BannerView - Banner manual refresh called, let's proceed with the refresh.")
                        scheduler.runOnce()
                    } else {
                        Logger.debug("BannerView - Banner manual refresh called now but for some unknown reason, the retry manager is not set to be manual, not proceeding with the refresh now. \uD83E\uDD84")
                    }
                }

                else -> {
                    Logger.debug("BannerView - Banner manual refresh called now but the banner is on refresh mode [$refreshMode], not performing a refresh now.")
                    banner.analyticsReporter.onBannerRefreshFailedWrongMode(
                        refreshInterval,
                        banner.mediationRequest,
                    )
                }
            }
        }
    }

    override fun getBanner(placementId: Int): BannerView2? = bannerViews[placementId]

    /**
     * Waits on the ad's displayed listener on executorService and records the show request only
     * when success is true; false or null leaves the map unchanged.
     */
    private fun listenForDisplayed(showEvent: PlacementShowRequest) = with(showEvent) {
        adDisplay.adDisplayedListener.listen(executorService) { success, _ ->
            if (success == true) showEventsByPlacement[mediationRequest.placementId] = showEvent
        }
    }
}
