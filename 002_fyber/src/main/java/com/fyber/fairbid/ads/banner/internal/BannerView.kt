/*
 * Hosts a mediated banner inside a FrameLayout and manages its load, display, refresh and
 * teardown. initialize hands the request to displayManager.a, whose callbacks go to
 * onDisplayResult or onFetchError. A success goes to applyResult and then applyBanner, which
 * stores the wrapper and attaches its real view on the main thread; a failure goes to onError.
 * When refresh is enabled, each applied banner registers an impression-store listener whose
 * onRefreshTrigger sends a copied refresh request back through displayManager. State is shared
 * across executors through the atomic flags, and popupContainer must be set by show or
 * updateOptions before any container call runs.
 */
package com.fyber.fairbid.ads.banner.internal

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout

import androidx.annotation.UiThread

import com.fyber.fairbid.a3
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.c3
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.li
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.n3
import com.fyber.fairbid.nj
import com.fyber.fairbid.p1
import com.fyber.fairbid.qa
import com.fyber.fairbid.sa
import com.fyber.fairbid.ua
import com.fyber.fairbid.vi
import com.fyber.fairbid.wi
import com.fyber.fairbid.yc
import com.fyber.fairbid.yg
import com.fyber.fairbid.zg

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity becomes the FrameLayout context, and getAdWidth and updateOptions cast context back
 * to Activity.
 */
class BannerView(
    activity: Activity,
    val placementId: Int,
    mediationRequest: MediationRequest,
    val controller: sa,
    val scheduledExecutorService: ScheduledExecutorService,
    val mainThreadExecutorService: ExecutorService,
    val displayManager: ua,
    analyticsReporter: p1,
    val activityProvider: ActivityProvider
) : FrameLayout(activity) {

    /**
     * The constructor takes a p1 and exposes it as a qa, which compiles only because p1 is a qa.
     */
    val analyticsReporter: qa = analyticsReporter

    /**
     * Receives the outcome of refresh requests through ResultFutureListener and
     * ErrorFutureListener; destroy attaches onRefreshResult to it so a late refreshed banner can
     * still be disposed of.
     */
    var refreshedDisplayBannerResultFuture = SettableFuture.create<PendingResult>()

    /**
     * Completes once the first banner load has finished, whether it succeeded or failed.
     */
    val loadedFuture: SettableFuture<Void> = SettableFuture.create()

    /**
     * Flips to true once in destroy; size getters, resizeBanner, onRefreshTrigger and applyResult
     * check it.
     */
    val destroyed = AtomicBoolean(false)
    /**
     * Lets initialize send the first request only once, even if show is called again.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Set once in applyResult for the first non-refresh request; it decides whether applied
     * banners register for refresh triggers and whether destroy listens for late refresh results.
     */
    val refreshEnabled = AtomicBoolean(false)
    /**
     * Set by the first show and cleared by awaitLoaded, so the container is removed only if the
     * view was shown.
     */
    val shown = AtomicBoolean(false)
    /**
     * Set by markWaitingDestroy; while true, onError still completes loadedFuture but stops
     * reporting to the controller.
     */
    val waitingDestroy = AtomicBoolean(false)

    /**
     * Holds either an nj or a yc, so yc must be a subtype of nj. applyBanner writes e = false and
     * calls c.reset(), and destroy writes e = true and cancels d.
     */
    var refreshTimer: nj? = null

    // mediation fields
    var mediationRequest: MediationRequest = mediationRequest
    /**
     * The latest request copied in onRefreshTrigger; the options setter and cancelMediationRequest
     * update it with mediationRequest.
     */
    var refreshRequest: MediationRequest? = null

    // data fields from server
    var currentResult: PendingResult? = null
    /**
     * Filled by applyResult from currentResult; applyBanner uses its adDisplay to dispose of the
     * banner that was replaced.
     */
    var previousResult: PendingResult? = null

    // UI fields
    var banner: BannerWrapper? = null
    /**
     * Assigned only by show or updateOptions; reading it earlier, as postAttach or the awaitLoaded
     * listeners do, throws UninitializedPropertyAccessException.
     */
    lateinit var popupContainer: vi
    /**
     * Notified on every resize and banner swap; destroy clears it so late resizes notify no one.
     */
    var onSizeChangeListener: BannerWrapper.OnSizeChangeListener? = null

    /**
     * Passed with every displayManager.a call, both the first request and each refresh.
     */
    val showListener = ShowListener(controller, displayManager)
    
    /**
     * Reading throws IllegalStateException when the request has no banner options, so every banner
     * request must carry them.
     */
    var internalBannerOptions: InternalBannerOptions
        get() {
            return mediationRequest.internalBannerOptions
                ?: throw java.lang.IllegalStateException("A banner request should contain banner options")
        }
        /**
         * Writes both requests so that an in-flight refresh and the current request hold the same
         * options.
         */
        private set(value) {
            mediationRequest.internalBannerOptions = value
            refreshRequest?.internalBannerOptions = value
        }

    /**
     * Acts only when the context is an Activity and show has already run; otherwise it returns
     * false and changes nothing.
     */
    fun updateOptions(newInternalOptions: InternalBannerOptions, newPopupContainer: vi): Boolean {
        val currentActivity = context as Activity?
        if (currentActivity != null && shown.get()) {
            // Captures the old container before it is overwritten, so the posted block detaches
            // from the old one and attaches to the new one.
            val container = popupContainer

            internalBannerOptions = newInternalOptions
            popupContainer = newPopupContainer

            // Detaching must happen before reattaching, and both run on the main thread because
            // they change the view hierarchy.
            mainThreadExecutorService.execute {
                // First detach from current container
                container.b(this)

                // Then attach (again) to the current popup container
                popupContainer.a(this, currentActivity)
                popupContainer.a(this)

                banner?.onBannerAttachedToView()
            }
            return true
        }
        return false
    }

    /**
     * Null until the first successful result has been applied.
     */
    fun getPlacementShow(): li? {
        return currentResult?.placementShow
    }

    /**
     * Returns WRAP_CONTENT (-2) when destroyed, with no banner, or when the wrapper has no real
     * view yet.
     */
    fun getAdHeight(): Int {
        val currentBanner = banner
        return if (!destroyed.get() && currentBanner != null && currentBanner.getRealBannerView() != null) {
            currentBanner.getAdHeight()
        } else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * A full-width banner takes the window root width, for example 1080 on a 1080-pixel-wide
     * screen. If any link in that chain is null, or there is no banner or the view is destroyed,
     * the result is WRAP_CONTENT.
     */
    fun getAdWidth(): Int {
        return if (!destroyed.get()) {
            val currentBanner = banner
            val width = when {
                currentBanner == null -> null
                currentBanner.isUsingFullWidth() -> {
                    (context as Activity?)?.window?.decorView?.rootView?.width
                }
                else -> currentBanner.getAdWidth()
            }
            width ?: ViewGroup.LayoutParams.WRAP_CONTENT
        } else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * compareAndSet makes only the first call take effect. The container is stored before
     * initialize starts the request, and the view is added to it on the main thread.
     */
    fun show(activity: Activity, popupContainer: vi) {
        if (shown.compareAndSet(false, true)) {
            this.popupContainer = popupContainer

            initialize()

            mainThreadExecutorService.execute {
                Logger.debug("BannerView - show - container: \u00a7$popupContainer")
                this@BannerView.popupContainer.a(this, activity)
            }
        }
    }

    /**
     * After reporting through d, it waits for loadedFuture (the first load ending, with success or
     * failure). It then hides the view and removes it, but only when the container is a wi.
     */
    fun awaitLoadedShow() {
        analyticsReporter.d(mediationRequest, getPlacementShow())
        loadedFuture.addListener({ _, _ ->
            setVisibility(GONE)
            val container = this@BannerView.popupContainer
            if (container is wi) container.b(this@BannerView)
        }, mainThreadExecutorService)
    }

    /**
     * Waits until the first load ends, so destroy never runs in the middle of a load. If the view
     * was shown, it is removed from the container and shown is cleared before destroy.
     */
    fun awaitLoaded(trackLoad: Boolean) {
        if (trackLoad) {
            analyticsReporter.a(mediationRequest, getPlacementShow())
        }
        loadedFuture.addListener({ _, _ ->
            if (this@BannerView.shown.compareAndSet(true, false)) {
                Logger.debug("BannerView - destroy - hide container: ${this@BannerView.popupContainer}")
                this@BannerView.popupContainer.b(this@BannerView)
            }

            Logger.debug("BannerView - destroy - banner view: ${this@BannerView}")
            this@BannerView.destroy()
        }, mainThreadExecutorService)
    }

    /**
     * Returns true only on the first call, and only that call cancels both the current request and
     * any refresh request.
     */
    fun markWaitingDestroy(): Boolean {
        return waitingDestroy.compareAndSet(false, true).also {
            if (it) {
                cancelMediationRequest()
            }
        }
    }

    /**
     * Visibility is checked on the caller thread but set on the main thread, so two calls made
     * before the posted block runs each report through e.
     */
    fun showIfHidden() {
        if (visibility != VISIBLE) {
            analyticsReporter.e(mediationRequest, getPlacementShow())
            mainThreadExecutorService.execute {
                visibility = VISIBLE
            }
        }
    }

    /**
     * The request gets the scheduled executor before it is handed to displayManager; later results
     * arrive through onDisplayResult and onFetchError.
     */
    fun initialize() {
        if (initialized.compareAndSet(false, true)) {
            mediationRequest.setExecutorService(scheduledExecutorService)

            displayManager.a(
                mediationRequest,
                { displayResult, placementShow, adDisplay ->
                    onDisplayResult(
                        this,
                        displayResult,
                        placementShow,
                        adDisplay
                    )
                },
                { error -> onFetchError(this, error) },
                showListener
            )
        }
    }

    /**
     * Runs for first and refresh results alike, always shifting currentResult into previousResult
     * first.
     */
    fun applyResult(result: PendingResult, request: MediationRequest) {
        this.previousResult = this.currentResult
        this.currentResult = result

        val adDisplay = result.adDisplay
        val banner = result.displayResult.getBannerWrapper()

        // A result that arrives after destroy has its wrapper disposed of on the main thread and
        // is never attached. A null wrapper falls through to applyBanner, which only logs.
        if (destroyed.get()) {
            if (banner != null) {
                mainThreadExecutorService.execute { scheduleWrapperDestroy(this, banner, adDisplay) }
                return
            }
        }

        // On refresh requests this part is skipped
        if (!request.isRefresh) {
            // Test-suite requests never enable refresh, but they still reach postAttach.
            if (!request.isTestSuiteRequest) {
                val bannerRefreshInterval = request.bannerRefreshInterval
                val refreshModeOn = request.internalBannerOptions?.refreshMode != BannerOptions.RefreshMode.OFF

                // An interval of 30 with any mode other than OFF enables refresh, while an
                // interval of 0 disables it whatever the mode.
                this.refreshEnabled.set(bannerRefreshInterval > 0 && refreshModeOn)

                if (refreshEnabled.get()) {
                    val refreshMode = request.internalBannerOptions?.refreshMode

                    // MANUAL mode uses 0 seconds, and any other mode uses the server interval, for
                    // example 30.
                    val refreshIntervalSeconds =
                        if (refreshMode == BannerOptions.RefreshMode.MANUAL) 0 else bannerRefreshInterval

                    val limit = request.bannerRefreshLimit
                    val listener: a3 = activityProvider.a()
                    val activityReference = n3(
                        this,
                        refreshIntervalSeconds,
                        limit
                    )

                    // Reads this.mediationRequest, which is the same object as request when called
                    // from onDisplayResult.
                    val isManualMode =
                        mediationRequest.internalBannerOptions?.refreshMode == BannerOptions.RefreshMode.MANUAL
                    val executorService = scheduledExecutorService

                    val refreshTask = com.fyber.fairbid.ads.banner.internal.a(
                        listener,
                        isManualMode,
                        this,
                        refreshIntervalSeconds,
                        activityReference,
                        limit,
                        executorService
                    )

                    // A manual timer is only built, while any other timer is also started through
                    // a(refreshIntervalSeconds, SECONDS).
                    refreshTimer = if (isManualMode) {
                        yc(refreshTask, activityReference, scheduledExecutorService)
                    } else {
                        nj(refreshTask, activityReference, scheduledExecutorService).apply {
                            a(refreshIntervalSeconds, TimeUnit.SECONDS)
                        }
                    }
                }
            }

            // Posts detachFromContainer, which also completes loadedFuture for the first load.
            postAttach()
        }

        // Runs for every result, so each refresh swaps in its new banner here.
        applyBanner(banner, request, adDisplay)
    }

    /**
     * A null wrapper is only logged, leaving the current banner in place.
     */
    fun applyBanner(
        bannerWrapper: BannerWrapper?,
        request: MediationRequest,
        adDisplay: AdDisplay
    ) {
        if (bannerWrapper != null) {
            // Writes e = false and calls c.reset() on the timer before each swap, with a new
            // banner in hand.
            refreshTimer?.apply {
                e = false
                c.reset()
            }

            // The old wrapper is captured before being overwritten so it can be disposed of after
            // the new one is attached.
            val previousBanner: BannerWrapper? = banner

            this.banner = bannerWrapper
            // For a refresh, the refresh copy becomes the current request, so the next
            // onRefreshTrigger copies from it.
            this.mediationRequest = request

            // attachBannerView removes all children and adds the new view before the old wrapper
            // is destroyed.
            mainThreadExecutorService.execute {
                this.banner?.let { currentBanner ->
                    this.attachBannerView(currentBanner, request, adDisplay)
                    // The identity check keeps a wrapper that is delivered again from destroying
                    // itself.
                    if (previousBanner != null && currentBanner !== previousBanner) {
                        // optional opportunity to destroy previous, does it have a result available?
                        this.previousResult?.let { pr ->
                            destroyWrapper(previousBanner, pr.adDisplay)

                            // After a swap, the new size is applied again and sent to
                            // onSizeChangeListener, for example 320 by 50 with centre gravity.
                            val bannerView = currentBanner.getRealBannerView()

                            if (bannerView != null) {
                                val width = currentBanner.getAdWidth()
                                val height = currentBanner.getAdHeight()
                                Logger.debug("updating Banner LayoutParams with new width: $width and height: $height")

                                val lp = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                                bannerView.layoutParams = lp
                                bannerView.requestLayout()

                                onSizeChangeListener?.onSizeChange(width, height)
                                    ?: Logger.error("BannerView - The banner doesn't exist anymore")
                            } else {
                                Logger.error("BannerView - The banner doesn't exist anymore")
                            }
                        } ?: Logger.error("BannerView - The banner doesn't exist anymore")
                    }
                    else {
                        Logger.error("BannerView - There's no old banner to destroy")
                    }
                } ?: Logger.error("BannerView - The banner doesn't exist anymore")
            }

            // Each applied banner adds another impression-store listener on the current request.
            if (this.refreshEnabled.get()) {
                listenImpressions()
            }
        } else {
            Logger.error("BannerView - There's an unknown issue with the banner")
        }
    }

    /**
     * Must run on the UI thread because it changes the view hierarchy.
     */
    @UiThread
    fun attachBannerView(
        bannerWrapper: BannerWrapper,
        request: MediationRequest,
        adDisplay: AdDisplay
    ) {
        // A cancelled request reports false to adDisplayedListener and attaches nothing.
        if (request.isCancelled) {
            adDisplay.adDisplayedListener.set(false)
            return
        }

        val bannerView = bannerWrapper.getRealBannerView()

        if (bannerView == null) {
            Logger.error("BannerView - The banner view is null")
            adDisplay.adDisplayedListener.set(false)
            return
        }

        Logger.debug("BannerView - Attaching the banner to the UI hierarchy")

        val parent = bannerView.parent

        // A View can have only one parent, and addView throws IllegalStateException if it still
        // has one.
        if (parent != null) {
            Logger.debug("BannerView - The banner view has a parent, let's remove it from there...")

            (parent as ViewManager).removeView(bannerView)
        }

        // Drops the previous banner view, so at most one banner view is a child here.
        removeAllViews()
        addView(
            bannerView, FrameLayout.LayoutParams(
            bannerWrapper.getAdWidth(),
            bannerWrapper.getAdHeight(),
            Gravity.CENTER
        )
        )

        // Size changes are posted to the main thread through postResize.
        bannerWrapper.setSizeChangeListener { w, h ->
            postResize(this, bannerView, w, h)
        }

        setVisibility(VISIBLE)

        // Reports true only after the view is in the hierarchy and visible.
        adDisplay.adDisplayedListener.set(true)
        bannerWrapper.onBannerAttachedToView()
    }

    /**
     * Each update of the impression store runs onRefreshTrigger on the scheduled executor.
     */
    fun listenImpressions() {
        mediationRequest.addImpressionStoreUpdatedListener(
            { pushed, error ->
                onRefreshTrigger(this, pushed, error)
            },
            scheduledExecutorService
        )
    }

    /**
     * Only destroy registers this, and only when refresh is enabled.
     */
    fun listenRefreshResult() {
        refreshedDisplayBannerResultFuture.addListener(
            { result, error ->
                onRefreshResult(this, result, error)
            },
            mainThreadExecutorService
        )
    }

    /**
     * detachFromContainer reads popupContainer, so show must already have set it.
     */
    fun postAttach() {
        mainThreadExecutorService.execute { detachFromContainer(this) }
    }

    // reports a load failure to the controller
    fun onError(error: BannerError) {
        // the first load is over, so nothing waits on it anymore
        this.loadedFuture.set(null)

        // errors are not reported while waiting to be destroyed
        if (!waitingDestroy.get()) {
            // The message goes to the log only; the controller receives just the placement id and
            // the failure.
            Logger.debug("BannerView - error occurred - failure ${error.getFailure()} with message ${error.getErrorMessage()}")
            mainThreadExecutorService.execute { reportError(this, error) }
        }
    }

    /**
     * The compareAndSet makes teardown run once, even when awaitLoaded and other callers both call
     * it.
     */
    fun destroy() {
        if (destroyed.compareAndSet(false, true)) {
            // Cleared first so that resizes still queued on the main thread notify no one.
            onSizeChangeListener = null

            this.banner?.let { banner ->
                // detach and destroy the wrapper from the last known result on this view
                this.banner = null
                // Clears the wrapper's size listener before the wrapper is destroyed.
                banner.setSizeChangeListener(null)
                // Uses currentResult's adDisplay, so the disposal event goes to the result that
                // delivered this banner.
                destroyWrapper(banner, this.currentResult?.adDisplay)
            }

            // cancel the request and the refresh timer
            mediationRequest.setCancelled(true)

            refreshTimer?.let { timer ->
                timer.e = true
                // cancel(false) does not interrupt a task that is already running.
                timer.d?.cancel(false)
                // A refresh that is still in flight may succeed after destroy; the listener
                // disposes of that banner.
                if (refreshEnabled.get()) {
                    listenRefreshResult()
                }
            }

            // INVISIBLE still keeps the view's layout space, unlike GONE.
            setVisibility(INVISIBLE)
        }
    }

    /**
     * Cancels both requests, so a refresh in flight is cancelled along with the current request.
     */
    private fun cancelMediationRequest() {
        this.mediationRequest.setCancelled(true)
        this.refreshRequest?.setCancelled(true)
    }

    /**
     * Bundles the three values from a display callback so they can be stored and passed through
     * futures.
     */
    class PendingResult(
        val displayResult: DisplayResult,
        val placementShow: li,
        val adDisplay: AdDisplay
    )

    /**
     * Completes the refresh future with a PendingResult built from the display callback.
     */
    class ResultFutureListener(val future: SettableFuture<PendingResult>) : zg {
        override fun a(
            displayResult: DisplayResult,
            placementShow: li,
            adDisplay: AdDisplay
        ) {
            Logger.debug("BannerView - Banner request finished. Setting its result to be used on the next time interval")
            future.set(
                PendingResult(
                    displayResult,
                    placementShow,
                    adDisplay
                )
            )
        }
    }

    /**
     * Fails the refresh future with the throwable, so its listeners get a null result and the
     * error.
     */
    class ErrorFutureListener(val future: SettableFuture<PendingResult>) : yg {
        override fun a(throwable: Throwable) {
            Logger.debug(
                """BannerView - Banner request finished with an error - ${throwable.message}
                        |Setting its result to be used on the next time interval""".trimMargin()
            )
            future.setException(throwable)
        }
    }

    /**
     * Shows the ad through controller.a, either in the current foreground activity or in the next
     * resumed one.
     */
    class ShowListener(
        val controller: sa,
        val displayManager: ua
    ) : c3 {
        override fun a(
            activityProvider: ActivityProvider,
            mediationRequest: MediationRequest
        ) {
            activityProvider.getForegroundActivity()?.let { topActivity ->
                // If the activity in foreground exists just directly show the ad
                controller.a(topActivity, mediationRequest, displayManager)
            } ?: run {
                // Otherwise register an activity callback to listen for onResume of an activity
                Logger.warn("The foreground activity was null. Waiting for a new resumed activity to show the banner.")
                // The callback registers through activityProvider.b and waits for an activity to
                // be resumed.
                activityProvider.b(object : ActivityProvider.a() {
                    override fun a(
                        reference: ContextReference,
                        activity: Activity?
                    ) {
                        // A null activity is ignored, and the callback stays registered for the
                        // next event.
                        if (activity == null) {
                            return
                        }

                        // The callback removes itself from reference.e before showing, so each
                        // request is shown once.
                        reference.e.remove(this)

                        controller.a(activity, mediationRequest, displayManager)
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Calls a on the container with this view and then marks the first load as finished.
         */
        private fun detachFromContainer(bannerView: BannerView) {
            bannerView.popupContainer.a(bannerView)
            // the first load is over, so nothing waits on it anymore
            bannerView.loadedFuture.set(null)
        }

        /**
         * Passes the placement id and the failure kind to controller.a.
         */
        private fun reportError(bannerView: BannerView, error: BannerError) {
            bannerView.controller.a(
                bannerView.placementId,
                error.getFailure()
            )
        }

        /**
         * Only a successful result has its wrapper destroyed; a failed result or an error is
         * ignored.
         */
        private fun onRefreshResult(bannerView: BannerView, awaitResult: PendingResult?, error: Throwable?) {
            if (awaitResult?.displayResult?.isSuccess == true) {
                Logger.debug("BannerView - The auction is finished but the banner should not be refreshed - destroying it.")
                awaitResult.displayResult.getBannerWrapper()?.run { destroyWrapper(this, awaitResult.adDisplay) }
            }
        }

        /**
         * Runs on the scheduled executor. After destroy it only logs, and otherwise it requests a
         * new banner.
         */
        private fun onRefreshTrigger(bannerView: BannerView, pushed: Boolean?, error: Throwable?) {
            Logger.debug("BannerView - About to perform a new banner fetch refresh")

            if (bannerView.destroyed.get()) {
                Logger.debug("BannerView - The banner has already been destroyed, not proceeding with the refresh...")
            } else {
                // Copies the current request and marks the copy as a refresh, so applyResult skips
                // timer setup and postAttach for it.
                val refreshRequest = MediationRequest(bannerView.mediationRequest).also { request ->
                    bannerView.refreshRequest = request
                    request.setRefresh()
                }

                // Request a fresh ad to the DisplayManager
                bannerView.displayManager.a(
                    refreshRequest,
                    ResultFutureListener(bannerView.refreshedDisplayBannerResultFuture),
                    ErrorFutureListener(bannerView.refreshedDisplayBannerResultFuture),
                    bannerView.showListener
                )
            }
        }

        /**
         * Posts the resize to the main thread, since layout params must be changed there.
         */
        private fun postResize(bannerView: BannerView, bannerView2: View, w: Int, h: Int) {
            bannerView.mainThreadExecutorService.execute { resizeBanner(bannerView, bannerView2, w, h) }
        }

        /**
         * Resizes arriving after destroy are dropped.
         */
        private fun resizeBanner(bannerView: BannerView, view: View, width: Int, height: Int) {
            if (!bannerView.destroyed.get()) {
                view.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                bannerView.onSizeChangeListener?.onSizeChange(width, height)
            }
        }

        /**
         * Returns destroyBanner(true)'s result and sends the display event whenever adDisplay is
         * non-null, whatever that result was.
         */
        @JvmStatic
        fun destroyWrapper(wrapper: BannerWrapper, adDisplay: AdDisplay?): Boolean {
            return wrapper.destroyBanner(true).also {
                adDisplay?.displayEventStream?.sendEvent(com.fyber.fairbid.common.lifecycle.a())
            }
        }

        /**
         * Disposes of a wrapper whose result arrived after the view was destroyed.
         */
        private fun scheduleWrapperDestroy(bannerView: BannerView, wrapper: BannerWrapper, adDisplay: AdDisplay) {
            destroyWrapper(wrapper, adDisplay)
        }

        /**
         * Fetch exceptions keep only their message and are reported as UNKNOWN failures.
         */
        private fun onFetchError(bannerView: BannerView, throwable: Throwable) {
            bannerView.onError(BannerError(throwable.message, RequestFailure.UNKNOWN))
        }

        /**
         * A success with an available view is applied against the current request. A success
         * without a view and any failure both end in onError, and onError completes loadedFuture.
         */
        private fun onDisplayResult(bannerView: BannerView, displayResult: DisplayResult, placementShow: li, adDisplay: AdDisplay) {
            when {
                displayResult.isSuccess -> {
                    val currentBanner = displayResult.getBannerWrapper()
                    if (currentBanner != null && currentBanner.isViewAvailable()) {
                        bannerView.applyResult(
                            PendingResult(displayResult, placementShow, adDisplay),
                            bannerView.mediationRequest
                        )
                    } else {
                        // Falls back to "[unknown]" when the placement show has no network.
                        val networkName = placementShow.b()?.getName() ?: "[unknown]"
                        val errorMessage =
                            "Something unexpected happened - The first " +
                                    "'display event' for this banner view (" + bannerView + ")" +
                                    " was received but there's no BannerView associated to" +
                                    " the load success from " + networkName +
                                    " to be attached on screen"

                        bannerView.onError(BannerError(errorMessage, RequestFailure.UNKNOWN))
                    }
                }
                else -> {
                    bannerView.onError(
                        BannerError(
                            displayResult.getErrorMessage(),
                            displayResult.getFetchFailure()
                        )
                    )
                }
            }
        }
    }
}
