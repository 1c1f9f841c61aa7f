/*
 * Hosts one placement's banner ad inside a FrameLayout, from the first auction through refreshes
 * to teardown. show() marks the popup as showing, starts the auction through the display manager
 * and puts the view in a popup container on the main thread. Each auction result goes through
 * onAuctionComplete and setBanner, and updateBanner then attaches the new wrapper's view and
 * destroys the one it replaced. The first non-refresh auction completes loadedFuture, and so does
 * any error. hide and destroy requests are queued on that future, so they wait until loading ends.
 * State is read across threads through atomic flags, and view changes are posted to
 * mainThreadExecutorService.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The companion helpers take the view as an argument and reach its private state, so each of them
 * runs on whichever executor posted it.
 */
class BannerView2 @JvmOverloads internal constructor(
    activity: Activity,
    val placementId: Int,
    internal var mediationRequest: MediationRequest,
    private val controller: BannerController,
    private val scheduledExecutorService: ScheduledThreadPoolExecutor,
    private val mainThreadExecutorService: HandlerExecutorService,
    private val displayManager: DisplayManager,
    internal val analyticsReporter: AnalyticsProvider,
    private val activityProvider: ContextReference,
    private val bannerHeightCropCalculator: BannerHeightCropCalculator
) : FrameLayout(activity) {

    /**
     * Set once by destroyOnLoad. Late auction results and size changes check it, so they do
     * nothing after teardown.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Guards requestDisplay so that only one initial auction is ever requested, however many times
     * show runs.
     */
    private val started = AtomicBoolean(false)
    /**
     * True only when the first non-refresh, non-test-suite request has a positive refresh interval
     * and refresh is not OFF. It decides whether impressions trigger refreshes and whether a
     * destroyed view still listens for a refresh result.
     */
    private val refreshEnabled = AtomicBoolean(false)
    /**
     * Flipped to true by show and back to false by destroyOnLoad. Because popupContainer is
     * lateinit, code that reads the container checks this flag first.
     */
    private val popupShowing = AtomicBoolean(false)

    private var banner: BannerWrapper? = null
    private var currentAuction: PlacementShowResult? = null
    /**
     * Refresh auctions report only into this future. In the code here it is observed only by
     * listenRefreshResult, which destroyOnLoad registers.
     */
    internal var refreshedDisplayBannerResultFuture = SettableFuture.create<PlacementShowResult>()
    internal var refreshRequest: MediationRequest? = null
    internal var refreshTimer: RefreshTimer? = null
    private var previousAuction: PlacementShowResult? = null
    private lateinit var popupContainer: PopupContainer

    /**
     * Completed with null by resetLoadState after the first auction or by onBannerError.
     * onBannerLoaded and destroy queue their work on it, so that work runs only after loading
     * ends.
     */
    val loadedFuture: SettableFuture<Void?> = SettableFuture.create()
    val waitingDestroy = AtomicBoolean()

    val placementShow: ShowFallbackController?
        get() = currentAuction?.placementShow

    val internalBannerOptions: InternalBannerOptions
        get() = mediationRequest.internalBannerOptions
            ?: throw IllegalStateException("A banner request should contain banner options")

    var onSizeChangeListener: BannerWrapper.OnSizeChangeListener? = null

    /**
     * The actual height of a banner ad.
     *
     * @return The height in pixels, or -2 LayoutParams.WRAP_CONTENT if the banner is not ready.
     */
    fun getAdHeight(): Int {
        // Reports a height only when the view is not destroyed and the wrapper has a real view.
        // The height is cropped with the request's options, so it can differ from the wrapper's
        // raw adHeight.
        banner?.takeIf { !destroyed.get() }?.let { wrapper ->
            wrapper.realBannerView?.let {
                return bannerHeightCropCalculator
                    .clampBannerHeight(wrapper.adHeight, mediationRequest)
            }
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * The actual width of a banner ad.
     *
     * @return The width in pixels, or -2 LayoutParams.WRAP_CONTENT if the banner is not ready.
     */
    fun getAdWidth(): Int =
        when {
            // A destroyed view reports WRAP_CONTENT (-2) even when a wrapper reference is still
            // held.
            destroyed.get() -> ViewGroup.LayoutParams.WRAP_CONTENT
            else -> banner?.let {
                // A full-width banner reports the width of the activity window's root view rather
                // than its own width. It falls back to WRAP_CONTENT when there is no window.
                if (it.isUsingFullWidth) {
                    (context as Activity?)?.window?.decorView?.rootView?.width
                } else {
                    it.adWidth
                }
            } ?: ViewGroup.LayoutParams.WRAP_CONTENT
        }

    internal fun show(activity: Activity, popupContainer: PopupContainer) {
        // The compareAndSet makes a second show call a no-op. It also ensures popupContainer is
        // assigned before anything reads it.
        if (popupShowing.compareAndSet(false, true)) {
            this.popupContainer = popupContainer

            // The auction is started before the container is shown. Only the container work is
            // posted to the main thread.
            requestDisplay()

            mainThreadExecutorService.execute { showInContainer(popupContainer, this, activity) }
        }
    }

    internal fun onBannerLoaded() {
        // The hide is reported at once, but the view is set to GONE only after loadedFuture
        // completes. A banner that is still loading is not hidden mid-load.
        analyticsReporter.reportBannerHide(mediationRequest, placementShow)
        loadedFuture.addListener({ _, _ -> hideOnLoad(this) }, mainThreadExecutorService)
    }

    /**
     * The analytics report is immediate and optional, while the real teardown waits for
     * loadedFuture. A destroy issued during loading runs when the load succeeds or fails.
     */
    internal fun destroy(reportDestroy: Boolean) {
        if (reportDestroy) {
            analyticsReporter.reportAdDestroy(mediationRequest, placementShow, null)
        }
        //dispatch destroy
        loadedFuture.addListener(
            { _, _ -> destroyOnLoad(this) }, mainThreadExecutorService
        )
    }

    /**
     * Both the live request and any pending refresh request get the new options, so the next
     * refresh copy carries them.
     */
    private fun setInternalBannerOptions(internalBannerOptions: InternalBannerOptions) {
        mediationRequest.internalBannerOptions = internalBannerOptions
        refreshRequest?.internalBannerOptions = internalBannerOptions
    }

    /**
     * Works only after show has set popupShowing, so popupContainer is already initialised. The
     * old container is captured before it is overwritten so attachToContainer can clear it.
     * Returns false when the view was never shown or the context has no activity.
     */
    fun showWithOptions(
        internalBannerOptions: InternalBannerOptions,
        popupContainer: PopupContainer
    ): Boolean {
        (context as Activity?)?.takeIf { popupShowing.get() }?.let { activity ->
            val oldPopupContainer = this.popupContainer
            // Options are swapped before the move, so later height crops and refresh copies use
            // them.
            setInternalBannerOptions(internalBannerOptions)
            this.popupContainer = popupContainer
            mainThreadExecutorService.execute {
                attachToContainer(oldPopupContainer, this, activity)
            }
            return true
        }
        return false
    }

    internal fun reshow() {
        // Only a view that is not VISIBLE reports an unhide. Calling it on a visible view neither
        // reports nor posts anything.
        if (visibility != View.VISIBLE) {
            analyticsReporter.reportBannerUnhide(mediationRequest, placementShow)

            mainThreadExecutorService.execute { showView(this) }
        }
    }

    internal fun requestDisplay() {
        if (!started.compareAndSet(false, true)) {
            return
        }

        // Depends on the display manager being a DisplayManagerImpl with a MediationManager. Any
        // other implementation throws a ClassCastException here.
        val displayManagerImpl = displayManager as DisplayManager2
        // The request time is taken before requestPlacement is called, so it is sent along with
        // the result.
        val requestTime = displayManagerImpl.clockHelper.currentTimeMillis
        val mediationManager = displayManagerImpl.mediationManager as MediationManager
        displayManagerImpl.observeMediationResult(
            mediationRequest,
            mediationManager.requestPlacement(mediationRequest, null),
            { displayResult, showResult, adDisplay ->
                onDisplayResult(
                    this, displayResult, showResult, adDisplay
                )
            },
            { onFetchError(this, it) },
            requestTime
        )
    }

    /**
     * Runs for the first auction and for any result routed here. previousAuction keeps the result
     * being replaced so updateBanner can destroy the old wrapper with its own adDisplay.
     */
    internal fun onAuctionComplete(
        placementShowResult: PlacementShowResult,
        mediationRequest: MediationRequest
    ) {
        previousAuction = currentAuction
        currentAuction = placementShowResult
        val adDisplay = placementShowResult.adDisplay
        val bannerWrapper = placementShowResult.displayResult.bannerWrapper
        //Check if the banner was destroyed, if so we need to destroy the new BannerWrapper too
        if (destroyed.get() && bannerWrapper != null) {
            mainThreadExecutorService.execute {
                destroyOldBanner(this, bannerWrapper, adDisplay)
            }
            return
        }
        mediationRequest.let {
            // Refresh setup and the load-state reset happen only for the initial request. Refresh
            // requests carry isRefresh, so they skip this block.
            if (!it.isRefresh) {
                // Test-suite requests never refresh, but they still reach scheduleReset and
                // complete loadedFuture.
                if (!it.isTestSuiteRequest) {
                    // Example: interval 30 with refresh mode not OFF enables refresh. Interval 0
                    // disables it whatever the mode is.
                    val shouldRefresh =
                        (it.bannerRefreshInterval > 0
                                && it.internalBannerOptions?.refreshMode != BannerOptions.RefreshMode.OFF)
                    refreshEnabled.set(shouldRefresh)
                    if (refreshEnabled.get()) {
                        val manualMode =
                            it.internalBannerOptions?.refreshMode == BannerOptions.RefreshMode.MANUAL
                        // Manual mode forces the interval to 0. Example: MANUAL with a configured
                        // 30 gives interval 0 to the callback and the task.
                        val interval = if (manualMode) 0 else it.bannerRefreshInterval
                        val refreshLimit = it.bannerRefreshLimit
                        val callback = RefreshCallback(this@BannerView2, interval, refreshLimit)
                        // The timer type follows the refresh mode of the view's current request
                        val manualRefresh =
                            this@BannerView2.mediationRequest.internalBannerOptions?.refreshMode ==
                                    BannerOptions.RefreshMode.MANUAL
                        val refreshTask = RefreshTask(
                            activityProvider.backgroundSignal, manualRefresh, this@BannerView2, interval,
                            callback, refreshLimit, scheduledExecutorService
                        )
                        // A manual timer is built but not started. An automatic one starts at
                        // once, so with interval 30 it first fires after 30 seconds.
                        refreshTimer =
                            if (manualRefresh) {
                                PausableRetryTask(refreshTask, callback, scheduledExecutorService)
                            } else {
                                RefreshTimer(
                                    refreshTask,
                                    callback,
                                    scheduledExecutorService
                                ).apply {
                                    start(interval.toLong(), TimeUnit.SECONDS)
                                }
                            }
                    }
                }
                // Posts resetLoadState, which completes loadedFuture. Queued hide or destroy work
                // can then run.
                scheduleReset()
            }
        }
        setBanner(bannerWrapper, mediationRequest, adDisplay, placementShowResult.placementShow)
    }

    private fun setBanner(
        bannerWrapper: BannerWrapper?,
        mediationRequest: MediationRequest,
        adDisplay: AdDisplay,
        placementShow: ShowFallbackController
    ) {
        // A null wrapper is only logged. The old banner stays in place and no update is posted.
        if (bannerWrapper != null) {
            // Before the banner swap the timer is un-cancelled and its refresh count starts over.
            refreshTimer?.run {
                cancelled = false
                retryLimiter.reset()
            }

            // The field is swapped on the calling thread so getters see the new wrapper at once.
            // The old one is passed to the main-thread update, which destroys it.
            val old = banner
            banner = bannerWrapper
            this.mediationRequest = mediationRequest
            mainThreadExecutorService.execute {
                updateBanner(
                    this, mediationRequest, adDisplay, placementShow, old
                )
            }
            // Impression listening is registered only while refresh is enabled. Each update of the
            // impression store then starts a refresh auction.
            if (refreshEnabled.get()) listenImpressions()
        } else {
            Logger.error("BannerView - There's an unknown issue with the banner")
        }
    }

    private fun attachBannerView(
        wrapper: BannerWrapper,
        mediationRequest: MediationRequest,
        adDisplay: AdDisplay,
        placementRequestResult: PlacementRequestResult
    ) {
        // A cancelled request, such as after destroyOnLoad, still completes adDisplayedListener,
        // with false.
        if (!mediationRequest.isCancelled) {
            val view = wrapper.realBannerView
            if (view == null) {
                Logger.error("BannerView - The banner view is null")
                // Completing with false tells the display listener that nothing reached the
                // screen.
                adDisplay.adDisplayedListener.set(false)
                return
            }

            Logger.debug("BannerView - Attaching the banner to the UI hierarchy")
            //If the view already has a parent, we need to remove it from there (f.e.
            //AdMob views have a parent by default). Otherwise, we can add this view to
            //the FyberBanner InnerView
            view.parent?.let { parent ->
                Logger.debug("BannerView - The banner view has a parent, let's remove it from there...")
                (parent as ViewManager).removeView(view)
            }

            // The banner shown before is removed, so the frame holds only one child.
            removeAllViews()
            // The height is cropped with the request's options, and the width is taken unchanged
            // from the wrapper.
            val croppedHeight = bannerHeightCropCalculator
                .clampBannerHeight(wrapper.adHeight, mediationRequest)
            addView(
                view,
                FrameLayout.LayoutParams(wrapper.adWidth, croppedHeight, Gravity.CENTER)
            )
            // Size changes from the ad network are posted through onSizeChanged to the main
            // thread.
            wrapper.setSizeChangeListener(
                BannerWrapper.OnSizeChangeListener { width,
                                                     height ->
                    onSizeChanged(this, view, width, height)
                }
            )
            visibility = View.VISIBLE
            // The displayed signal is set only after the view is added and made visible.
            adDisplay.adDisplayedListener.set(true)
            wrapper.onBannerAttachedToView()
        } else adDisplay.adDisplayedListener.set(false)
    }

    private fun refreshBanner() {
        Logger.debug("BannerView - About to perform a new banner fetch refresh")
        // A refresh that fires after teardown starts no auction.
        if (destroyed.get()) {
            Logger.debug("BannerView - The banner has already been destroyed, not proceeding with the refresh...")
            return
        }
        // Copies the current request and marks the copy as a refresh. onAuctionComplete will not
        // build a second timer for it.
        val request = MediationRequest(mediationRequest)
        refreshRequest = request
        request.setRefresh()

        val displayManagerImpl = displayManager as DisplayManager2
        // Results and errors for this auction go only into refreshedDisplayBannerResultFuture, not
        // into onDisplayResult.
        val resultListener = BannerRequestResultListener(refreshedDisplayBannerResultFuture)
        val errorHandler = BannerFutureErrorHandler(refreshedDisplayBannerResultFuture)
        val requestTime = displayManagerImpl.clockHelper.currentTimeMillis
        val mediationManager = displayManagerImpl.mediationManager as MediationManager
        displayManagerImpl.observeMediationResult(
            request,
            mediationManager.requestPlacement(request, null),
            resultListener,
            errorHandler,
            requestTime
        )
    }

    private fun listenImpressions() {
        // The listener runs on the scheduled executor. Every update starts refreshBanner, whatever
        // the impression flag or error.
        mediationRequest.addImpressionStoreUpdatedListener(
            { hasImpression, throwable ->
                onRefreshAuction(
                    this,
                    hasImpression, throwable
                )
            },
            scheduledExecutorService
        )
    }

    private fun listenRefreshResult() {
        // Runs on the main thread. The listener destroys a refresh result that arrives after this
        // view was destroyed.
        refreshedDisplayBannerResultFuture.addListener(
            { auctionResult, throwable ->
                onRefreshDisplay(
                    this, auctionResult, throwable
                )
            }, mainThreadExecutorService
        )
    }

    private fun scheduleReset() {
        // Posted to the main thread because the container reset touches views. It relies on
        // popupContainer having been set by show.
        mainThreadExecutorService.execute { resetLoadState(this) }
    }

    internal fun onBannerError(bannerError: BannerError) {
        // Completing loadedFuture here lets a queued destroy or hide go ahead even after a failed
        // load.
        loadedFuture.set(null)
        // When a destroy is already pending, the failure is logged nowhere and not reported to the
        // controller.
        if (!waitingDestroy.get()) {
            Logger.debug(
                "BannerView - error occurred - failure ${bannerError.failure} with " +
                        "message ${bannerError.errorMessage}"
            )
            mainThreadExecutorService.execute { reportFailure(this, bannerError) }
        }
    }

    companion object {
        private fun destroyBanner(banner: BannerWrapper, adDisplay: AdDisplay?): Boolean {
            // Sends BANNER_DESTROYED on the ad display's stream after destroying the wrapper.
            // The wrapper's result is returned unchanged.
            val destroyed = banner.destroyBanner(true)
            adDisplay?.displayEventStream?.sendEvent(DisplayResult.BANNER_DESTROYED)
            return destroyed
        }

        private fun onDisplayResult(
            bannerView: BannerView2,
            displayResult: DisplayResult,
            placementShow: ShowFallbackController,
            adDisplay: AdDisplay
        ) {
            // Only a success whose wrapper reports an available view starts onAuctionComplete. A
            // success without one becomes an UNKNOWN banner error.
            if (displayResult.isSuccess) {
                if (displayResult.isSuccess && displayResult.bannerWrapper != null
                    && displayResult.bannerWrapper.isViewAvailable
                ) {
                    bannerView.onAuctionComplete(
                        PlacementShowResult(displayResult, placementShow, adDisplay),
                        bannerView.mediationRequest
                    )
                } else {
                    val networkName =
                        placementShow.currentNetworkModel?.name ?: "[unknown]"
                    val errMsg = "Something unexpected happened - The first 'display event' " +
                            "for this banner view ($bannerView) was received but there's no " +
                            "BannerView associated to the load success from $networkName to be " +
                            "attached on screen"
                    bannerView.onBannerError(BannerError(errMsg, RequestFailure.UNKNOWN))
                }
            } else {
                // A failed display keeps its own message and fetch failure in the error.
                bannerView.onBannerError(
                    BannerError(displayResult.errorMessage, displayResult.fetchFailure)
                )
            }
        }

        private fun onFetchError(bannerView: BannerView2, throwable: Throwable) {
            // Fetch exceptions are reported as UNKNOWN, with the throwable's message, which may be
            // null.
            bannerView.onBannerError(
                BannerError(throwable.message, RequestFailure.UNKNOWN)
            )
        }

        private fun showView(bannerView: BannerView2) {
            bannerView.visibility = View.VISIBLE
        }

        private fun hideOnLoad(bannerView: BannerView2) {
            bannerView.visibility = View.GONE
        }

        private fun destroyOnLoad(bannerView: BannerView2) {
            // The popup is cleared even when the view is already destroyed, as long as it is still
            // marked as showing.
            if (bannerView.popupShowing.compareAndSet(true, false)) {
                Logger.debug("BannerView - destroy - hide container: ${bannerView.popupContainer}")
                bannerView.popupContainer.detachBannerView(bannerView)
            }

            Logger.debug("BannerView - destroy - banner view: $bannerView")
            // Only the first call passes this point, so the wrapper and request are torn down
            // once.
            if (!bannerView.destroyed.compareAndSet(false, true)) {
                return
            }
            bannerView.onSizeChangeListener = null
            // The field is nulled before the wrapper is destroyed, so getters stop using it right
            // away.
            bannerView.banner?.let {
                bannerView.banner = null
                it.setSizeChangeListener(null)
                destroyBanner(it, bannerView.currentAuction?.adDisplay)
            }
            // Marks the request as cancelled, so a late attachBannerView completes with false
            // instead of adding the view.
            bannerView.mediationRequest.isCancelled = true
            bannerView.refreshTimer?.run {
                cancelled = true
                // cancel(false) stops future runs without interrupting one already in progress.
                future?.cancel(false)
                // When refresh is on, an auction may still be running, so its result is watched
                // and destroyed by onRefreshDisplay.
                if (bannerView.refreshEnabled.get()) {
                    bannerView.listenRefreshResult()
                }
            }
            bannerView.visibility = View.INVISIBLE
        }

        private fun onRefreshAuction(
            bannerView: BannerView2,
            ready: Boolean?,
            throwable: Throwable?
        ) {
            bannerView.refreshBanner()
        }

        private fun onRefreshDisplay(
            bannerView: BannerView2,
            placementShowResult: PlacementShowResult?,
            throwable: Throwable?
        ) {
            // Only successful late results hold a wrapper to destroy. Failures and null results
            // are ignored.
            placementShowResult?.run {
                if (displayResult.isSuccess) {
                    Logger.debug("BannerView - The auction is finished but the banner should not be refreshed - destroying it.")
                    displayResult.bannerWrapper?.let {
                        destroyBanner(it, adDisplay)
                    }
                }
            }
        }

        private fun resetLoadState(bannerView: BannerView2) {
            // Needs popupContainer set by show. Completing loadedFuture afterwards releases the
            // queued destroy or hide listeners.
            bannerView.popupContainer.onBannerViewCreated(bannerView)
            bannerView.loadedFuture.set(null)
        }

        private fun showInContainer(
            popupContainer: PopupContainer,
            banner: BannerView2,
            activity: Activity
        ) {
            Logger.debug("BannerView - show - container: §$popupContainer")
            // The container stored on the view is used, and the popupContainer parameter is used
            // only in the log.
            banner.popupContainer.attachBannerView(banner, activity)
        }

        private fun attachToContainer(
            oldPopupContainer: PopupContainer, banner: BannerView2, activity: Activity
        ) {
            // The order matters: clear from the old container, show in the new one, then reset.
            // The wrapper is told it was attached again.
            oldPopupContainer.detachBannerView(banner)
            banner.popupContainer.attachBannerView(banner, activity)
            banner.popupContainer.onBannerViewCreated(banner)
            banner.banner?.onBannerAttachedToView()
        }

        private fun destroyOldBanner(
            bannerView: BannerView2,
            bannerWrapper: BannerWrapper,
            adDisplay: AdDisplay?
        ) {
            destroyBanner(bannerWrapper, adDisplay)
        }

        private fun reportFailure(bannerView: BannerView2, bannerError: BannerError) {
            // Passes the failure to the controller, which destroys the placement by its id.
            bannerView.controller.destroyBanner(
                bannerView.placementId,
                bannerError.failure
            )
        }

        private fun updateBanner(
            bannerView: BannerView2,
            mediationRequest: MediationRequest,
            adDisplay: AdDisplay,
            placementShow: ShowFallbackController,
            oldBanner: BannerWrapper?
        ) {
            // Runs on the main thread with the wrapper that setBanner stored. If destroyOnLoad
            // nulled it first, only an error is logged.
            bannerView.banner?.let { wrapper ->
                bannerView.attachBannerView(
                    wrapper, mediationRequest, adDisplay, placementShow.placementRequestResult
                )
                // Replacement needs a different, non-null old wrapper. On the first attach
                // oldBanner is null, so the else branch logs.
                if (oldBanner != null && wrapper !== oldBanner) {
                    val old = bannerView.previousAuction
                    if (old == null) {
                        Logger.error("BannerView - The banner doesn't exist anymore")
                        return
                    }
                    // The old wrapper is destroyed with the adDisplay of the auction that produced
                    // it.
                    destroyBanner(oldBanner, old.adDisplay)

                    val view = wrapper.realBannerView
                    //If the view does not exist anymore on the main thread, it just won't
                    // resize the size, everything else will remain the same
                    view?.run {
                        val newWidth = wrapper.adWidth
                        // The new height is recomputed with the view's current request, which
                        // setBanner has already replaced.
                        val newHeight =
                            bannerView.bannerHeightCropCalculator.clampBannerHeight(
                                wrapper.adHeight,
                                bannerView.mediationRequest
                            )
                        Logger.debug("updating Banner LayoutParams with new width: $newWidth and height: $newHeight")
                        layoutParams = FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER)
                        requestLayout()
                        // Outside listeners learn the new size only on replacement. The first
                        // attach does not notify them.
                        bannerView.onSizeChangeListener?.onSizeChange(
                            newWidth,
                            newHeight
                        ) ?: Logger.error("BannerView - The banner doesn't exist anymore")
                    } ?: Logger.error("BannerView - The banner doesn't exist anymore")
                } else {
                    Logger.error("BannerView - There's no old banner to destroy")
                }
            } ?: Logger.error("BannerView - The banner doesn't exist anymore")
        }

        private fun onSizeChanged(view: BannerView2, unused: View, width: Int, height: Int) {
            // Ad networks can report a size from any thread, so the layout change is posted to the
            // main thread.
            view.mainThreadExecutorService.execute {
                resizeView(view, unused, width, height)
            }
        }

        private fun resizeView(bannerView: BannerView2, view: View, width: Int, height: Int) {
            // A resize arriving after teardown is dropped, so a destroyed view keeps its size and
            // listeners hear nothing.
            if (!bannerView.destroyed.get()) {
                view.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                bannerView.onSizeChangeListener?.onSizeChange(width, height)
            }
        }
    }
}
