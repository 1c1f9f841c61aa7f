/*
 * Hosts a mediated banner ad inside a FrameLayout: it requests the ad once, attaches the returned
 * banner view on the main thread, and can keep replacing it with refreshed banners. show() stores
 * the popup container and starts requestBanner(). The display callback then flows through
 * onBannerDisplayed, onNewPendingBanner and setBanner to replaceOldBanner and attachBannerView.
 * loadedFuture completes on the first non-refresh display or on an error, and attachWhenLoaded and
 * destroyWhenLoaded queue their hide or teardown behind it. Atomic flags make show, load and
 * destroy one-shot. View changes are posted to mainThreadExecutorService, while refresh ticks run
 * on scheduledExecutorService.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import androidx.annotation.UiThread
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDestroyedEvent
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity becomes this view's context, and adWidth and reshow cast context back to Activity.
 */
class BannerView2(
    activity: Activity,
    val placementId: Int,
    var mediationRequest: MediationRequest,
    private val controller: BannerController,
    private val scheduledExecutorService: ScheduledExecutorService,
    private val mainThreadExecutorService: ExecutorService,
    private val displayManager: DisplayManager2,
    analyticsReporter: MediationEventReporter,
    private val activityProvider: ActivityProvider,
    private val bannerHeightCropCalculator: BannerHeightCalculator
) : FrameLayout(activity) {

    /**
     * Kept under the BannerEventReporter type, which the hide, unhide and destroy analytics calls
     * below go through.
     */
    private val analyticsReporter: BannerEventReporter = analyticsReporter

    /**
     * Null until onNewPendingBanner stores the first pending banner; after that it follows each
     * banner that replaces it.
     */
    val placementShow: PlacementShowController?
        get() = currentPendingBanner?.placementShow

    /**
     * Completed with null either by removeFromPopupContainer after the first non-refresh display
     * or by onError; listeners added later run on the main thread.
     */
    val loadedFuture = SettableFuture.create<Void?>() //signal when banner is shown
    /**
     * Flipped once by cancel(); once set, onError still completes loadedFuture but no longer
     * reports the failure to the controller.
     */
    val waitingDestroy = AtomicBoolean(false)

    /**
     * Set once by destroy(); the size getters, size updates, refresh ticks and late pending
     * banners check it, so nothing is attached or refreshed after teardown.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Makes requestBanner act only on its first call.
     */
    private val loadStarted = AtomicBoolean(false)
    /**
     * Decided from the first non-refresh pending banner; it controls impression listening in
     * setBanner and the extra wait in destroy().
     */
    private val refreshEnabled = AtomicBoolean(false)
    /**
     * Set by show() and cleared by destroyAfterLoad; reshow() refuses to run while it is false.
     */
    private val showStarted = AtomicBoolean(false)

    /**
     * The wrapper whose view is currently attached; destroy() nulls it first so the size getters
     * fall back to WRAP_CONTENT.
     */
    var banner: BannerWrapper? = null
    var currentPendingBanner: PendingBanner? = null
    /**
     * The pending banner that was replaced, kept so replaceOldBanner can send the destroyed event
     * through its AdDisplay.
     */
    private var previousPendingBanner: PendingBanner? = null

    /**
     * One future shared by the listeners of every refresh request; destroy() listens on it to
     * release a banner that arrives after teardown.
     */
    private var refreshedResultFuture = SettableFuture.create<PendingBanner>()
    /**
     * The latest refresh copy of the request, kept so cancel() and new banner options also reach a
     * refresh that is in flight.
     */
    private var refreshRequest: MediationRequest? = null
    /**
     * Stays null unless refresh is enabled; setBanner re-arms it and destroy() stops it.
     */
    private var refreshScheduler: RefreshScheduler? = null

    /**
     * Receives the width and height whenever replaceOldBanner or applySizeOnUi resizes the banner
     * view; destroy() clears it.
     */
    var onSizeChangeListener: BannerWrapper.OnSizeChangeListener? = null
    private val bannerDisplayHandler = BannerDisplayHandler(controller, displayManager)

    /**
     * Assigned only by show() and reshow(); hideBannerView, destroyAfterLoad and
     * removeFromPopupContainer read it, so show() must have run before them.
     */
    private lateinit var popupContainer: PopupContainer

    /**
     * Throws IllegalStateException with this message when the request carries no banner options.
     */
    val internalBannerOptions: InternalBannerOptions
        get() = checkNotNull(mediationRequest.internalBannerOptions) { "A banner request should contain banner options" }

    /**
     * Updates both the main request and any refresh copy, so a refresh that started before reshow
     * still uses the new options.
     */
    private fun setInternalBannerOptions(internalBannerOptions: InternalBannerOptions) {
        mediationRequest.internalBannerOptions = internalBannerOptions
        refreshRequest?.internalBannerOptions = internalBannerOptions
    }

    /**
     * Gives the clamped height of the attached view, or WRAP_CONTENT (-2) when destroyed or when
     * the wrapper has no real view.
     */
    val adHeight: Int
        get() = if (!destroyed.get() && banner?.realBannerView != null) {
            bannerHeightCropCalculator.clampBannerHeight(banner!!.adHeight, mediationRequest)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }

    /**
     * Full-width banners report the pixel width of the activity's decor root view; others report
     * the wrapper's width. Being destroyed, having no banner or getting a null width all give
     * WRAP_CONTENT.
     */
    val adWidth: Int
        get() = (if (destroyed.get()) null else this)?.banner?.let {
            if (it.isUsingFullWidth) {
                (context as Activity?)?.window?.decorView?.rootView?.width
            } else {
                it.adWidth
            }
        } ?: ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * compareAndSet lets only the first call act. Loading starts on the caller's thread, and
     * attaching to the container is posted to the main thread through the field that was just set.
     */
    fun show(activity: Activity, popupContainer: PopupContainer) {
        if (showStarted.compareAndSet(false, true)) {
            this.popupContainer = popupContainer
            requestBanner()
            mainThreadExecutorService.execute { showInPopupContainer(popupContainer, this, activity) }
        }
    }

    /**
     * Reports the hide event at once. Once loadedFuture completes, it sets the view to GONE on the
     * main thread and detaches it only when the container is a PopupViewPopupContainer.
     */
    fun attachWhenLoaded() {
        analyticsReporter.onBannerHide(mediationRequest, placementShow)
        loadedFuture.addListener(SettableFuture.Listener<Void?> { _, _ ->
            hideBannerView(this)
        }, mainThreadExecutorService)
    }

    /**
     * The destroy analytics are sent now if requested, but the teardown in destroyAfterLoad waits
     * until the first display or an error has completed loadedFuture.
     */
    fun destroyWhenLoaded(shouldReportImpression: Boolean) {
        if (shouldReportImpression) {
            analyticsReporter.onBannerDestroy(mediationRequest, placementShow)
        }
        loadedFuture.addListener(SettableFuture.Listener<Void?> { _, _ ->
            destroyAfterLoad(this)
        }, mainThreadExecutorService)
    }

    /**
     * Returns true only on the first call. It marks the main and refresh requests as cancelled, so
     * attachBannerView then rejects the banner and signals false.
     */
    fun cancel(): Boolean {
        return waitingDestroy.compareAndSet(false, true).also {
            if (it) {
                mediationRequest.isCancelled = true
                refreshRequest?.isCancelled = true
            }
        }
    }

    /**
     * Moves this banner to a new popup container.
     * @param newInternalOptions the banner options to apply
     * @param newPopupContainer the popupContainer used to re-show this ad
     * @return if the reshow was successful. This fails if this banner hasn't been shown yet
     */
    fun reshow(newInternalOptions: InternalBannerOptions, newPopupContainer: PopupContainer): Boolean {
        // The null check covers the nullable cast of the context, which the constructor set to an
        // Activity.
        val activity = context as Activity?
        if (activity != null && showStarted.get()) {
            // The old container is captured before the field is replaced, so the main-thread task
            // can detach from it and attach to the new one.
            val oldPopupContainer = popupContainer
            setInternalBannerOptions(newInternalOptions)
            popupContainer = newPopupContainer

            mainThreadExecutorService.execute {
                attachToPopupContainer(oldPopupContainer, this, activity)
            }
            return true
        }

        return false
    }

    /**
     * Visibility is read on the calling thread; if the view is already VISIBLE, neither the
     * analytics event nor the post happens.
     */
    fun makeVisible() {
        if (visibility != VISIBLE) {
            analyticsReporter.onBannerUnhide(mediationRequest, placementShow)
            mainThreadExecutorService.execute { showView(this) }
        }
    }

    /**
     * Runs at most once per instance. A display result goes to onBannerDisplayed, a fetch failure
     * goes to onLoadError, and bannerDisplayHandler decides when the ad can be shown.
     */
    fun requestBanner() {
        if (!loadStarted.compareAndSet(false, true)) {
            return
        }

        displayManager.requestAndDisplay(mediationRequest, DisplayResultCallback { displayResult, placementShow, adDisplay ->
            onBannerDisplayed(this, displayResult, placementShow, adDisplay)
        }, FetchErrorCallback {
            onLoadError(this, it)
        }, bannerDisplayHandler)
    }

    /**
     * The replaced pending banner is stored before the swap so replaceOldBanner can later destroy
     * it with the right AdDisplay.
     */
    fun onNewPendingBanner(pendingBanner: PendingBanner, mediationRequest: MediationRequest) {
        previousPendingBanner = currentPendingBanner
        currentPendingBanner = pendingBanner

        val adDisplay = pendingBanner.adDisplay
        val bannerWrapper = pendingBanner.displayResult.bannerWrapper

        // A banner that arrives after destroy() is destroyed on the main thread instead of
        // attached, though it has already become currentPendingBanner.
        if (destroyed.get() && bannerWrapper != null) {
            mainThreadExecutorService.execute {
                destroyWrapperOnUi(this, bannerWrapper, adDisplay)
            }
            return
        }

        // Refresh setup and scheduleRemoval happen only for the first, non-refresh result; refresh
        // results go straight to setBanner.
        if (!mediationRequest.isRefresh) {
            if (!mediationRequest.isTestSuiteRequest) {
                // Example: an interval of 30 with mode AUTO, or with no options (null is not OFF),
                // enables refresh; an interval of 0 or mode OFF disables it.
                val refreshIntervalSetWithRefreshModeEnabled =
                    (mediationRequest.bannerRefreshInterval > 0
                            && mediationRequest.internalBannerOptions?.refreshMode != BannerOptions.RefreshMode.OFF)

                refreshEnabled.set(refreshIntervalSetWithRefreshModeEnabled)
                if (refreshEnabled.get()) {
                    // MANUAL mode hands 0 to the limiter and the task; other modes use the
                    // configured interval in seconds.
                    val refreshInterval = if (mediationRequest.internalBannerOptions?.refreshMode == BannerOptions.RefreshMode.MANUAL) {
                        0
                    } else {
                        mediationRequest.bannerRefreshInterval
                    }
                    val refreshLimit = mediationRequest.bannerRefreshLimit
                    val autoRequestPauseSignal = activityProvider.autoRequestPauseSignal
                    val refreshLimiter = RefreshLimiter(this, refreshInterval, refreshLimit)
                    val manualRefresh =
                        this.mediationRequest.internalBannerOptions?.refreshMode == BannerOptions.RefreshMode.MANUAL

                    val refreshTask = RefreshTask(
                        autoRequestPauseSignal,
                        manualRefresh,
                        this,
                        refreshInterval,
                        refreshLimiter,
                        refreshLimit,
                        scheduledExecutorService
                    )

                    // In manual mode a SingleRunRetryTask is created without scheduling. Otherwise
                    // the first run is scheduled after refreshInterval seconds, for example 30 s
                    // after the first display.
                    refreshScheduler = if (manualRefresh)
                    //manual retry logic
                        SingleRunRetryTask(refreshTask, refreshLimiter, scheduledExecutorService)
                    else
                        RefreshScheduler(refreshTask, refreshLimiter, scheduledExecutorService).apply {
                            schedule(refreshInterval, TimeUnit.SECONDS)
                        }
                }
            }
            // Posts the container's showBanner call and the completion of loadedFuture, which
            // releases any queued hide or destroy.
            scheduleRemoval()
        }

        setBanner(bannerWrapper, mediationRequest, adDisplay, pendingBanner.placementShow)
    }

    fun setBanner(
        banner: BannerWrapper?,
        mediationRequest: MediationRequest,
        adDisplay: AdDisplay,
        placementShow: PlacementShowController
    ) {
        // A null wrapper is only logged, and the banner already attached stays in place.
        if (banner != null) {
            // Each new banner re-arms a stopped scheduler and resets its retry limiter.
            refreshScheduler?.let {
                it.stopped = false
                it.retryLimiter.reset()
            }

            // The fields are swapped on the calling thread while the UI work is posted.
            // replaceOldBanner reads bannerView.banner when it runs, so it attaches whichever
            // banner is newest by then.
            val oldBanner = this.banner
            this.banner = banner
            this.mediationRequest = mediationRequest
            mainThreadExecutorService.execute {
                replaceOldBanner(this, mediationRequest, adDisplay, placementShow, oldBanner)
            }

            // Registers on the request just stored. After a refresh, that is the refresh copy, so
            // the next refresh tick follows the newest request.
            if (refreshEnabled.get()) {
                listenForImpressions()
            }
        } else {
            Logger.error("BannerView - There's an unknown issue with the banner")
        }
    }

    /**
     * Must run on the UI thread. A cancelled request or a missing view signals false through
     * adDisplayedListener; otherwise the view is moved into this layout and the signal is true.
     */
    @UiThread
    fun attachBannerView(
        banner: BannerWrapper,
        mediationRequest: MediationRequest,
        adDisplay: AdDisplay,
        placementRequestResult: PlacementRequestResult
    ) {
        if (mediationRequest.isCancelled) {
            adDisplay.adDisplayedListener.set(false)
            return
        }

        val view = banner.realBannerView
        if (view == null) {
            Logger.error("BannerView - The banner view is null")
            adDisplay.adDisplayedListener.set(false)
            return
        }

        Logger.debug("BannerView - Attaching the banner to the UI hierarchy")
        // An Android view can only have one parent, so the view is removed from any earlier parent
        // before addView.
        val parent = view.parent
        if (parent != null) {
            Logger.debug("BannerView - The banner view has a parent, let's remove it from there...")
            (parent as ViewManager).removeView(view)
        }
        // Clears the view of the previous banner before the new one is added.
        this@BannerView2.removeAllViews()

        val adHeight = banner.adHeight
        val croppedAdHeight = bannerHeightCropCalculator.clampBannerHeight(adHeight, mediationRequest)

        // The crop event fires only when clamping shrank the height, e.g. 250 clamped to 200, and
        // it passes the original height converted with pxToDp.
        if (croppedAdHeight < adHeight) {
            val cropDeltaInDps = bannerHeightCropCalculator.screenUtils.pxToDp(adHeight)
            bannerHeightCropCalculator.analyticsReporter.onBannerCropped(
                cropDeltaInDps,
                mediationRequest,
                placementRequestResult
            )
        }
        this@BannerView2.addView(
            view, FrameLayout.LayoutParams(
                banner.adWidth, croppedAdHeight,
                Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            )
        )
        // Size changes reported by the wrapper are routed through postSizeChange to the main
        // thread.
        banner.setSizeChangeListener(BannerWrapper.OnSizeChangeListener { width, height ->
            postSizeChange(this, view, width, height)
        })

        visibility = VISIBLE
        // Set only after the view is in the hierarchy and visible.
        adDisplay.adDisplayedListener.set(true)
        banner.onBannerAttachedToView()
    }

    /**
     * Each impression-store update runs onRefreshTick on the scheduled executor, which starts the
     * next refresh request.
     */
    fun listenForImpressions() {
        mediationRequest.addImpressionStoreUpdatedListener(
            { _, _ -> onRefreshTick(this) },
            scheduledExecutorService
        )
    }

    /**
     * When the shared refresh future completes, a successful banner it carries is destroyed on the
     * main thread; destroy() uses this for refreshes still in flight.
     */
    fun awaitRefreshResult() {
        refreshedResultFuture.addListener(
            SettableFuture.Listener<PendingBanner> { previousBanner, throwable ->
                destroyPreviousBanner(
                    this,
                    previousBanner,
                    throwable
                )
            },
            mainThreadExecutorService
        )
    }

    /**
     * On the main thread, asks the popup container to show this view and then completes
     * loadedFuture.
     */
    fun scheduleRemoval() {
        mainThreadExecutorService.execute { removeFromPopupContainer(this) }
    }

    /**
     * loadedFuture is completed before the cancellation check, so queued hide or destroy listeners
     * still run for a cancelled banner.
     */
    fun onError(bannerError: BannerError) {
        loadedFuture.set(null)
        if (waitingDestroy.get()) {
            return
        }
        Logger.debug("BannerView - error occurred - failure ${bannerError.failure} with message ${bannerError.errorMessage}")
        mainThreadExecutorService.execute {
            reportError(this, bannerError)
        }
    }

    /**
     * Runs once. It clears the size listeners, destroys the wrapper and sends its destroyed event,
     * cancels the request, stops the scheduler and cancels its pending run without interrupting
     * it, then hides the view.
     */
    fun destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            return
        }

        onSizeChangeListener = null
        // The field is cleared before the wrapper is destroyed, so the getters stop using it right
        // away.
        val banner = banner
        if (banner != null) {
            this.banner = null
            banner.setSizeChangeListener(null)
            val adDisplay = currentPendingBanner?.adDisplay
            destroyBanner(banner, adDisplay)
        }

        mediationRequest.isCancelled = true
        refreshScheduler?.let {
            it.stopped = true
            it.future?.cancel(false)
            // A refresh may still be loading; waiting on its future lets that banner be destroyed
            // instead of leaking.
            if (refreshEnabled.get()) {
                awaitRefreshResult()
            }
        }

        visibility = INVISIBLE
    }

    /**
     * Holds one display outcome together with the show controller and the AdDisplay that its
     * events go through.
     */
    class PendingBanner(
        val displayResult: DisplayResult,
        val placementShow: PlacementShowController,
        val adDisplay: AdDisplay
    )

    /**
     * Completes the shared refresh future with the result instead of attaching it directly.
     */
    class DisplayResultListener(
        val future: SettableFuture<PendingBanner>
    ) : DisplayResultCallback {
        override fun onDisplayResult(
            displayResult: DisplayResult,
            placementShow: PlacementShowController,
            adDisplay: AdDisplay
        ) {
            Logger.debug("BannerView - Banner request finished. Setting its result to be used on the next time interval")
            future.set(PendingBanner(displayResult, placementShow, adDisplay))
        }
    }

    /**
     * Fails the shared refresh future with the fetch error.
     */
    class FetchErrorListener(
        val future: SettableFuture<PendingBanner>
    ) : FetchErrorCallback {
        override fun onFetchError(throwable: Throwable) {
            Logger.debug(
                """BannerView - Banner request finished with an error - ${throwable.message}
                        |Setting its result to be used on the next time interval""".trimMargin()
            )
            future.setException(throwable)
        }
    }

    /**
     * Shows through the controller at once when there is a foreground activity; otherwise it waits
     * for the first non-null resumed activity.
     */
    class BannerDisplayHandler(
        val controller: BannerController,
        val displayManager: DisplayManager2
    ) : DisplayHandler {
        override fun showWhenForegroundReady(
            activityProvider: ActivityProvider,
            mediationRequest: MediationRequest
        ) {
            val currentActivity = activityProvider.foregroundActivity
            if (currentActivity != null) {
                controller.showBannerWhenReady(currentActivity, mediationRequest, displayManager)
            } else {
                Logger.warn("The foreground activity was null. Waiting for a new resumed activity to show the banner.")
                activityProvider.addResumeListener(object : ActivityProvider.ActivityResumeListener {
                    override fun onActivityResumed(activityProvider: ContextReference, activity: Activity?) {
                        if (activity == null) return
                        // The listener removes itself before showing, so later resumes do not show
                        // the banner again.
                        activityProvider.resumeListeners.remove(this)

                        controller.showBannerWhenReady(activity, mediationRequest, displayManager)
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Attaches through the popupContainer field, which show() sets just before posting this.
         */
        private fun showInPopupContainer(
            popupContainer: PopupContainer,
            bannerView: BannerView2,
            activity: Activity
        ) {
            Logger.debug("BannerView - show - container: §$popupContainer")
            bannerView.popupContainer.attachBanner(bannerView, activity)
        }

        /**
         * Sets the view to GONE for every container, but detaches it only from a
         * PopupViewPopupContainer.
         */
        private fun hideBannerView(bannerView: BannerView2) {
            bannerView.visibility = View.GONE
            val popupContainer = bannerView.popupContainer
            if (popupContainer is PopupViewPopupContainer) {
                popupContainer.detachBanner(bannerView)
            }
        }

        private fun destroyAfterLoad(bannerView: BannerView2) {
            // The true-to-false swap detaches the view only if it was shown and only once, and it
            // makes later reshow() calls return false.
            if (bannerView.showStarted.compareAndSet(true, false)) {
                Logger.debug("BannerView - destroy - hide container: ${bannerView.popupContainer}")
                bannerView.popupContainer.detachBanner(bannerView)
            }
            Logger.debug("BannerView - destroy - banner view: $bannerView")
            bannerView.destroy()
        }

        /**
         * Order matters: detach from the old container, attach to and show in the new one, then
         * tell the wrapper it is attached again.
         */
        private fun attachToPopupContainer(
            oldPopupContainer: PopupContainer,
            bannerView: BannerView2,
            activity: Activity
        ) {
            oldPopupContainer.detachBanner(bannerView)

            bannerView.popupContainer.attachBanner(bannerView, activity)
            bannerView.popupContainer.showBanner(bannerView)
            bannerView.banner?.onBannerAttachedToView()
        }

        private fun onBannerDisplayed(
            bannerView: BannerView2,
            displayResult: DisplayResult,
            placementShow: PlacementShowController,
            adDisplay: AdDisplay
        ) {
            // A success still needs a non-null wrapper with an available view; otherwise an
            // UNKNOWN error naming the fallback network is raised.
            if (displayResult.isSuccess) {
                val shouldShow =
                    displayResult.isSuccess && displayResult.bannerWrapper != null && displayResult.bannerWrapper.isViewAvailable
                if (shouldShow) {
                    bannerView.onNewPendingBanner(
                        PendingBanner(displayResult, placementShow, adDisplay),
                        bannerView.mediationRequest
                    )
                } else {
                    val networkName = placementShow.fallbackNetworkModel?.name ?: "[unknown]"
                    val unknownError = "Something unexpected happened - The first 'display event' " +
                            "for this banner view ($bannerView) was received but there's no " +
                            "BannerView associated to the load success from " +
                            "$networkName to be attached on screen"
                    bannerView.onError(BannerError(unknownError, RequestFailure.UNKNOWN))
                }
            } else {
                // A failed display passes on its own error message and fetch failure.
                bannerView.onError(
                    BannerError(
                        displayResult.errorMessage,
                        displayResult.fetchFailure
                    )
                )
            }
        }

        /**
         * Load exceptions always map to RequestFailure.UNKNOWN, keeping only the exception
         * message.
         */
        private fun onLoadError(bannerView: BannerView2, throwable: Throwable) {
            bannerView.onError(BannerError(throwable.message, RequestFailure.UNKNOWN))
        }

        private fun destroyWrapperOnUi(
            bannerView: BannerView2,
            oldBanner: BannerWrapper,
            adDisplay: AdDisplay
        ) {
            // Destroys the wrapper and sends the destroyed event; used for banners that arrive
            // after destroy().
            destroyBanner(oldBanner, adDisplay)
        }

        /**
         * Attaches the current banner, then, only when a different old banner exists, destroys it,
         * reapplies the clamped layout and reports the size. Example: the first display has no old
         * banner and stops after attaching; a refresh destroys the old banner and then notifies
         * the listener.
         */
        private fun replaceOldBanner(
            bannerView: BannerView2,
            mediationRequest: MediationRequest,
            adDisplay: AdDisplay,
            placementShow: PlacementShowController,
            oldBanner: BannerWrapper?
        ) {
            val banner = bannerView.banner
            if (banner == null) {
                Logger.error("BannerView - The banner doesn't exist anymore")
                return
            }
            bannerView.attachBannerView(banner, mediationRequest, adDisplay, placementShow.placementRequestResult)
            // An identity check: setting the same wrapper again attaches it but destroys nothing.
            if (oldBanner == null || banner === oldBanner) {
                Logger.error("BannerView - There's no old banner to destroy")
                return
            }
            val previousPendingBanner = bannerView.previousPendingBanner
            if (previousPendingBanner == null) {
                Logger.error("BannerView - The banner doesn't exist anymore")
                return
            }
            destroyBanner(oldBanner, previousPendingBanner.adDisplay)
            val view = banner.realBannerView
            if (view == null) {
                Logger.error("BannerView - The banner doesn't exist anymore")
                return
            }
            val adWidth = banner.adWidth
            val adHeight = banner.adHeight
            // bannerView.mediationRequest is already the new request, because setBanner stored it
            // before posting this.
            val croppedAdHeight =
                bannerView.bannerHeightCropCalculator.clampBannerHeight(adHeight, bannerView.mediationRequest)
            if (croppedAdHeight < adHeight) {
                val cropDeltaInDps = bannerView.bannerHeightCropCalculator.screenUtils.pxToDp(adHeight)
                bannerView.bannerHeightCropCalculator.analyticsReporter.onBannerCropped(
                    cropDeltaInDps,
                    bannerView.mediationRequest,
                    placementShow.placementRequestResult
                )
            }
            val adViewParams = FrameLayout.LayoutParams(
                adWidth, croppedAdHeight,
                Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            )
            Logger.debug("updating Banner LayoutParams with new width: $adWidth and height: ${adViewParams.height}")
            view.layoutParams = adViewParams
            view.requestLayout()
            val sizeChangeListener = bannerView.onSizeChangeListener
            if (sizeChangeListener == null) {
                Logger.error("BannerView - The banner doesn't exist anymore")
                return
            }
            // The listener receives the clamped height, not the raw ad height.
            sizeChangeListener.onSizeChange(adWidth, croppedAdHeight)
        }

        /**
         * Ignored after destroy(); otherwise it applies the reported size as centered layout
         * params without clamping and forwards it to the listener.
         */
        private fun applySizeOnUi(bannerView: BannerView2, bannerView1: View, width: Int, height: Int) {
            if (!bannerView.destroyed.get()) {
                bannerView1.layoutParams =
                    FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                bannerView.onSizeChangeListener?.onSizeChange(width, height)
            }
        }

        /**
         * Moves the size update onto the main-thread executor before the view is touched.
         */
        private fun postSizeChange(bannerView: BannerView2, bannerView1: View, width: Int, height: Int) {
            bannerView.mainThreadExecutorService.execute { applySizeOnUi(bannerView, bannerView1, width, height) }
        }

        /**
         * Runs on the scheduled executor. It copies the current request, marks the copy as a
         * refresh and stores it for cancel and option updates; results go to the shared future
         * instead of onBannerDisplayed.
         */
        private fun onRefreshTick(bannerView: BannerView2) {
            Logger.debug("BannerView - About to perform a new banner fetch refresh")
            if (bannerView.destroyed.get()) {
                Logger.debug("BannerView - The banner has already been destroyed, not proceeding with the refresh...")
                return
            }
            val refreshRequest = MediationRequest(bannerView.mediationRequest)
            bannerView.refreshRequest = refreshRequest
            refreshRequest.setRefresh()

            bannerView.displayManager.requestAndDisplay(
                refreshRequest,
                DisplayResultListener(bannerView.refreshedResultFuture),
                FetchErrorListener(bannerView.refreshedResultFuture),
                bannerView.bannerDisplayHandler
            )
        }

        private fun destroyPreviousBanner(
            bannerView: BannerView2,
            previousBanner: PendingBanner?,
            throwable: Throwable?
        ) {
            // A null result or a failed display needs no cleanup, and the throwable is not
            // examined.
            if (previousBanner != null && previousBanner.displayResult.isSuccess) {
                Logger.debug("BannerView - The auction is finished but the banner should not be refreshed - destroying it.")
                previousBanner.displayResult.bannerWrapper?.let { bannerWrapper ->
                    val adDisplay = previousBanner.adDisplay
                    destroyBanner(bannerWrapper, adDisplay)
                }
            }
        }

        /**
         * Runs on the main thread from scheduleRemoval; showing the view comes before completing
         * loadedFuture, so queued hide or destroy listeners run after it.
         */
        private fun removeFromPopupContainer(bannerView: BannerView2) {
            bannerView.popupContainer.showBanner(bannerView)
            bannerView.loadedFuture.set(null)
        }

        private fun showView(bannerView: BannerView2) {
            bannerView.visibility = View.VISIBLE
        }

        /**
         * Reports only the failure type and the placement id to the controller; the message is
         * used only in the log.
         */
        private fun reportError(bannerView: BannerView2, bannerError: BannerError) {
            bannerView.controller.reportFailure(bannerView.placementId, bannerError.failure)
        }

        @JvmStatic
        fun destroyBanner(bannerWrapper: BannerWrapper, adDisplay: AdDisplay?): Boolean {
            val destroyed = bannerWrapper.destroyBanner(true)
            adDisplay?.displayEventStream?.sendEvent(AdDestroyedEvent())
            return destroyed
        }
    }
}
