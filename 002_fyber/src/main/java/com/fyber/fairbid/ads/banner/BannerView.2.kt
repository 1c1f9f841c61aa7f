/*
 * A FrameLayout that loads one mediated banner ad per instance and hosts the winning network's
 * view inside itself. load validates the setup, startLoad sends a MediationRequest through the SDK
 * starter, and the result listener either stores a filled result in resultFuture or reports an
 * error. displayIfReady starts display only once the result, window attachment and visibility all
 * hold; the display callback then attaches the network view on the main-thread executor. The
 * atomic flags destroyed, loadRequested and displayed, plus bannerWrapper and pendingDisplay, are
 * shared between that background listener, UI events and destroy, which tears the banner down once
 * a filled result exists.
 */
package com.fyber.fairbid.ads.banner

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import androidx.annotation.UiThread
import com.fyber.FairBid
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.BannerHeightCalculator
import com.fyber.fairbid.DisplayHandler
import com.fyber.fairbid.DisplayManager
import com.fyber.fairbid.MainThreadExecutor
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.PlacementShowController
import com.fyber.fairbid.RequestStartedCallback
import com.fyber.fairbid.SdkStarter
import com.fyber.fairbid.ShowBannerTask
import com.fyber.fairbid.ImpressionDataInternal
import com.fyber.fairbid.ImpressionDataUnavailable
import com.fyber.fairbid.subscribe
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.addListener
import com.fyber.fairbid.common.concurrency.bind
import com.fyber.fairbid.common.concurrency.getOrNull
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.BannerDestroyedEvent
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class BannerView : FrameLayout {
    /**
     * Runs the mediation result listeners off the main thread; view changes and listener callbacks
     * are posted to requestExecutor instead.
     */
    private val executor: ScheduledThreadPoolExecutor
    private val requestExecutor: MainThreadExecutor
    private val eventTracker: DisplayManager
    private val placementStateReporter: MediationEventReporter
    private val mediationLoader: SdkStarter
    private val clock: Utils.ClockHelper
    private val sessionTracker: UserSessionTracker
    private val loadTracker: AutoRequestController
    private val sizeAdapter: BannerHeightCalculator
    /**
     * Kept as a string but must parse as an Int for load to go ahead; the XML constructor leaves
     * it null when the attribute is not numeric.
     */
    private var placementId: String? = null
    private var bannerListener: BannerListener? = null

    /**
     * Set once by destroy and checked by load, retries, attach and resize so no new work starts
     * after teardown.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Enforces a single load per instance; destroy before any load also sets it.
     */
    private val loadRequested = AtomicBoolean(false)
    /**
     * Makes reportLoadResult run at most once, although displayIfReady runs on many events.
     */
    private val displayed = AtomicBoolean(false)

    private var bannerWrapper: BannerWrapper? = null
    private var pendingDisplay: PendingDisplay? = null
    /**
     * Holds only a result with fill; getOrNull returns null until then, which keeps displayIfReady
     * and impressionData inert.
     */
    private val resultFuture: SettableFuture<PlacementRequestResult> = SettableFuture.create()
    /**
     * Assigned in startLoad and replaced on each retry; it is read only where displayed or
     * loadRequested shows a load has begun.
     */
    private lateinit var mediationRequest: MediationRequest

    /**
     * Programmatic constructor; the placement id is stored as given and validated only when load
     * runs.
     */
    constructor(context: Context, placementId: String) : super(context) {
        val deviceInfo = DeviceInfo.instance
        this.executor = deviceInfo.scheduledExecutor()
        this.requestExecutor = deviceInfo.mainThreadExecutor()
        this.eventTracker = deviceInfo.displayManager() as DisplayManager
        this.placementStateReporter = deviceInfo.waterfallReporter() as MediationEventReporter
        this.mediationLoader = deviceInfo.sdkStarter()
        this.clock = deviceInfo.clockHelper()
        this.sessionTracker = deviceInfo.userSessionTracker()
        this.loadTracker = deviceInfo.autoRequestController() as AutoRequestController
        this.sizeAdapter = deviceInfo.bannerHeightCalculator()
        this.placementId = placementId
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * XML constructor; it resolves the same collaborators and may start a load straight from the
     * layout attributes.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs) {
        val deviceInfo = DeviceInfo.instance
        executor = deviceInfo.scheduledExecutor()
        requestExecutor = deviceInfo.mainThreadExecutor()
        eventTracker = deviceInfo.displayManager() as DisplayManager
        placementStateReporter = deviceInfo.waterfallReporter() as MediationEventReporter
        mediationLoader = deviceInfo.sdkStarter()
        clock = deviceInfo.clockHelper()
        sessionTracker = deviceInfo.userSessionTracker()
        loadTracker = deviceInfo.autoRequestController() as AutoRequestController
        sizeAdapter = deviceInfo.bannerHeightCalculator()

        // Attributes are read without a namespace, and nothing beyond the collaborators happens
        // unless loadAdOnCreate is set.
        if (attrs != null) {
            val loadAdOnCreate: String? =
                attrs.getAttributeValue(null, "loadAdOnCreate")
            // toBooleanStrictOrNull accepts only the exact text "true", so "TRUE" or "yes" gives
            // null and no load starts.
            if (loadAdOnCreate?.toBooleanStrictOrNull() == true) {
                val placementIdStr: String? =
                    attrs.getAttributeValue(null, "placementId")
                // Only a numeric value is stored: "123" becomes the placement id, while "abc"
                // leaves it null and load reports a configuration error.
                placementIdStr?.toIntOrNull()?.let { placementIntValue ->
                    placementId = placementIdStr
                }

                val bannerOptions = BannerOptions()
                // The size match is case-insensitive, so "mrec" picks MREC; an unknown value logs
                // and falls back to SMART, and a missing attribute keeps the default options.
                attrs.getAttributeValue(null, "size")?.let { bannerSizeKey ->
                    bannerOptions.withSize(
                            when (bannerSizeKey.uppercase(Locale.ROOT)) {
                                "MREC" -> BannerSize.MREC
                                "SMART" -> BannerSize.SMART
                                else -> {
                                    Logger.debug(
                                        "BannerView - Banner size [$bannerSizeKey] is not recognized, please use 'SMART' or 'MREC'.\n                                          \"|Using the default 'SMART' for this instance".trimMargin()
                                    )
                                    BannerSize.SMART
                                }
                            }
                        )
                }

                // A missing adaptive attribute keeps whatever value the options already hold.
                bannerOptions.setAdaptive(
                    attrs.getAttributeBooleanValue(
                        null,
                        "adaptive",
                        bannerOptions.internalOptions.isAdaptive
                    )
                )

                // The listener cannot be set yet, but callbacks are posted through requestExecutor
                // and read bannerListener only when they run.
                load(bannerOptions)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        val oldVisibility = getVisibility()
        // Counts only moves between shown and hidden: VISIBLE to GONE is a change, INVISIBLE to
        // GONE is not.
        val changed =
            when (oldVisibility) {
                View.VISIBLE -> visibility != View.VISIBLE
                View.INVISIBLE, View.GONE -> visibility == View.VISIBLE
                else -> false
            }

        // Hide and unhide are reported only after display began, which guarantees mediationRequest
        // is assigned.
        if (displayed.get() && changed) {
            // based on the new visibility, propagate the event!
            when (visibility) {
                View.VISIBLE -> {
                    placementStateReporter.onBannerUnhide(
                        mediationRequest,
                        pendingDisplay?.placementShow
                    )
                }

                View.INVISIBLE, View.GONE -> {
                    placementStateReporter.onBannerHide(
                        mediationRequest,
                        pendingDisplay?.placementShow
                    )
                }
            }
        }
        // The new visibility is applied before displayIfReady so that check sees it.
        super.setVisibility(visibility)
        displayIfReady()
    }

    /**
     * Synchronized so the background result listener and UI events cannot both pass the displayed
     * check before it is set.
     */
    @Synchronized
    private fun displayIfReady() {
        val result = resultFuture.getOrNull() ?: return
        // Before KitKat, having a parent stands in for window attachment.
        val attached = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isAttachedToWindow
        } else {
            parent != null
        }
        // Display needs a filled result, attachment and visibility all at once. It is re-checked
        // on load completion, attach, detach and visibility change.
        if (attached && visibility == View.VISIBLE && !displayed.get()) {
            displayed.set(true)
            reportLoadResult(result)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        displayIfReady()
    }

    /**
     * After detach the attachment check fails, so this call cannot start display, and display
     * already started is not undone.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        displayIfReady()
    }

    fun getBannerListener(): BannerListener? = bannerListener

    /**
     * Listener that receives notifications for Banner lifecycle
     *
     * @param bannerListener The [BannerListener] to send the events to.
     */
    fun setBannerListener(bannerListener: BannerListener?) {
        this.bannerListener = bannerListener
    }

    /**
     * Starts loading an ad for the configured placement ID and options. Each instance can be
     * loaded only once; further calls report an error.
     *
     * @param bannerOptions - The options for this banner.
     */
    @JvmOverloads
    fun load(bannerOptions: BannerOptions = BannerOptions()) {
        // check for FairBid start
        val fbStarted = FairBid.assertStarted()
        // Checks run in order and the first failure reports and stops; the loadRequested
        // compareAndSet comes last, so an instance rejected earlier has not used up its one load.
        val isValid = when {
            !fbStarted -> {
                Logger.error("BannerView - FairBid was not started yet. Please call FairBid.start()")
                reportError(
                    BannerError(
                        "FairBid was not started yet",
                        RequestFailure.INTERNAL
                    )
                )
                false
            }

            placementId == null -> {
                Logger.error("BannerView - There was no proper placement id to request")
                reportError(
                    BannerError(
                        "There was no proper placement id to request",
                        RequestFailure.CONFIGURATION_ERROR
                    )
                )
                false
            }

            // A value such as "12a" fails toIntOrNull and is reported as an internal error.
            placementId!!.toIntOrNull() == null -> {
                Logger.error("BannerView - The placement id [$placementId] is invalid")
                reportError(
                    BannerError(
                        "The provided placement id it invalid",
                        RequestFailure.INTERNAL
                    )
                )
                false
            }

            destroyed.get() -> {
                Logger.error("BannerView - this BannerView instance has already been destroyed. Please use a new instance for a new banner load.")
                reportError(BannerError("Banner instance already destroyed", RequestFailure.INTERNAL))
                false
            }

            !loadRequested.compareAndSet(false, true) -> {
                Logger.error("BannerView - this BannerView instance has already been used for loading. Please use a new instance for a new banner load.")
                reportError(BannerError("Reused banner instance for load", RequestFailure.INTERNAL))
                false
            }

            else -> true
        }
        if (isValid) {
            startLoad(bannerOptions)
        }
    }

    /**
     * The require cannot fail when called from load, which already checked the same conditions.
     */
    private fun startLoad(options: BannerOptions) {
        val pid = placementId?.toIntOrNull()
        require(placementId != null && pid != null) { "The placement ID should contain only digits." }

        // The request carries the caller's options plus internal banner options taken from
        // copyBannerViewOptions.
        val request = MediationRequest(Constants.AdType.BANNER, pid, options).apply {
            setRequestFromAdObject()
            setInternalBannerOptions(copyBannerViewOptions(options).internalOptions)
        }
        mediationRequest = request
        // Posts onRequestStart on the main thread with the started request id and the mediation
        // request's own id; null is returned only to satisfy the Void? type.
        val onRequestStarted = RequestStartedCallback<Int, Void?> { requestId ->
            requestExecutor.submit(
                {
                    bannerListener?.let { bannerListener ->
                        bannerListener.onRequestStart(
                            requestId.toString(),
                            mediationRequest.requestId
                        )
                    }
                },
                true
            )
            null
        }

        // on retries, the new mediation request needs to be taken into account
        val retryLoad = DisplayHandler { _, retryMediationRequest ->
            if (!isDestroyed()) {
                mediationRequest = retryMediationRequest
                addResultListener(
                    mediationLoader.requestMediation(
                        retryMediationRequest,
                        null,
                        onRequestStarted
                    )
                )
            } else {
                Logger.debug("BannerView - the banner was already destroyed, not performing the auto-retry.")
                retryMediationRequest.setCancelled(true)
            }
        }

        // Only the first request gets retryLoad; retries pass null as their handler.
        addResultListener(mediationLoader.requestMediation(request, retryLoad, onRequestStarted))
    }

    /**
     * A filled result goes to setLoadResult, while a result without fill and an exception each
     * report an error to the listener.
     */
    private fun addResultListener(future: SettableFuture<PlacementRequestResult>) {
        future.addListener(executor) { result, exception ->
            if (result != null) {
                if (result.hasFill()) {
                    setLoadResult(result)
                } else {
                    reportError(BannerError("No fill", RequestFailure.NO_FILL))
                }
            }
            if (exception != null) {
                reportError(BannerError(exception.message, RequestFailure.INTERNAL))
            }
        }
    }

    /**
     * resultFuture is set before displayIfReady so the check can see the result; onLoad is posted
     * afterwards.
     */
    private fun setLoadResult(result: PlacementRequestResult) {
        resultFuture.set(result)
        displayIfReady()

        requestExecutor.submit(
            {
                bannerListener?.onLoad(placementId.toString())
            },
            true
        )
    }

    /**
     * Asks the display manager to show the stored result at the current clock time; the outcome
     * arrives in onDisplayEvent.
     */
    private fun reportLoadResult(result: PlacementRequestResult) {
        eventTracker.showPlacement(
            result,
            clock.currentTimeMillis,
            null,
            { displayResult, placementShow, adDisplay ->
                onDisplayEvent(
                    displayResult,
                    placementShow,
                    adDisplay
                )
            }
        )
    }

    /**
     * Three outcomes: success with an available view leads to attach, success without one reports
     * UNKNOWN naming the fallback network or "[unknown]", and failure forwards the display's
     * message and failure type.
     */
    private fun onDisplayEvent(
        displayResult: DisplayResult,
        placementShow: PlacementShowController,
        adDisplay: AdDisplay
    ) {
        if (displayResult.isSuccess) {
            if (displayResult.isSuccess && displayResult.bannerWrapper?.isViewAvailable == true) {
                val pendingDisplay =
                    PendingDisplay(displayResult, placementShow, adDisplay)
                showPendingDisplay(pendingDisplay, mediationRequest)
            } else {
                val fallbackNetworkModel: NetworkModel? = placementShow.fallbackNetworkModel
                val networkName = fallbackNetworkModel?.name ?: "[unknown]"
                reportError(
                    BannerError(
                        "Something unexpected happened - The first 'display event' " +
                                "for this banner view ($this) was received but there's no " +
                                "BannerView associated to the load success from $networkName to be " +
                                "attached on screen",
                        RequestFailure.UNKNOWN
                    )
                )
            }
        } else {
            reportError(
                BannerError(displayResult.errorMessage, displayResult.fetchFailure)
            )
        }
    }

    /**
     * pendingDisplay is stored first so hide, unhide and destroy reports can pass its
     * placementShow.
     */
    private fun showPendingDisplay(pendingDisplay: PendingDisplay, request: MediationRequest) {
        pendingDisplay.also { pendingDisplay ->
            this.pendingDisplay = pendingDisplay

            val adDisplay = pendingDisplay.adDisplay

            pendingDisplay.displayResult.bannerWrapper.let { bannerWrapper ->
                if (isDestroyed() && bannerWrapper != null) {
                    // If destroy happened during display, the network banner is destroyed on the
                    // main thread and listeners are never bound.
                    requestExecutor.submit({ destroyBanner(bannerWrapper, adDisplay) }, true)
                    return
                }

                scheduleAttach(
                    bannerWrapper,
                    request,
                    adDisplay,
                    pendingDisplay.placementShow.placementRequestResult
                )
            }


            // The non-null assertion relies on load having required a placement id.
            bindListeners(adDisplay, requestExecutor, placementId!!)
        }
    }

    /**
     * Storing the wrapper lets cleanup destroy it later; a null wrapper is only logged.
     */
    private fun scheduleAttach(
        banner: BannerWrapper?,
        request: MediationRequest,
        adDisplay: AdDisplay,
        mediationResult: PlacementRequestResult
    ) {
        if (banner != null) {
            this.bannerWrapper = banner
            requestExecutor.submit(
                { attachAfterRequest(request, adDisplay, mediationResult) }, true
            )
        } else {
            Logger.error("BannerView - There's an unknown issue with the banner")
        }
    }

    /**
     * Re-reads the field on the main thread because cleanup may have cleared it after the attach
     * was scheduled.
     */
    private fun attachAfterRequest(
        request: MediationRequest,
        adDisplay: AdDisplay,
        mediationResult: PlacementRequestResult
    ) {
        this.bannerWrapper?.let { bannerWrapper ->
            attachBannerView(bannerWrapper, request, adDisplay, mediationResult)
        } ?: run {
            Logger.error("BannerView - The banner doesn't exist anymore")
        }
    }

    @UiThread
    private fun attachBannerView(
        banner: BannerWrapper,
        request: MediationRequest,
        adDisplay: AdDisplay,
        mediationResult: PlacementRequestResult
    ) {
        // A request cancelled by cleanup or by a retry after destroy is marked as not displayed
        // and nothing is attached.
        if (request.isCancelled) {
            adDisplay.adDisplayedListener.set(false)
            return
        }

        val wasAttached = banner.realBannerView.let { realBannerView ->
            if (realBannerView != null) {
                Logger.debug("BannerView - Attaching the banner to the UI hierarchy")
                // A view can have only one parent, and Android's addView throws if the child still
                // has one, so it is detached first.
                realBannerView.parent?.let { parent ->
                    Logger.debug("BannerView - The banner view has a parent, let's remove it from there...")
                    (parent as ViewManager).removeView(realBannerView)
                }

                removeAllViews()
                // The height may be clamped for this request; for example, a 250px ad clamped to
                // 200px is reported as cropped with pxToDp(250) as its height.
                val displayedBannerHeight = sizeAdapter.clampBannerHeight(
                    banner.adHeight,
                    request
                )
                if (displayedBannerHeight < banner.adHeight) {
                    val bannerHeightInDp = sizeAdapter.screenUtils.pxToDp(banner.adHeight)
                    sizeAdapter.analyticsReporter.onBannerCropped(
                        bannerHeightInDp,
                        request,
                        mediationResult
                    )
                }

                // Uses the ad's own width and the possibly clamped height, centred in this layout.
                addView(
                    realBannerView, LayoutParams(
                        banner.adWidth,
                        displayedBannerHeight,
                        Gravity.CENTER
                    )
                )

                // Later size changes from the network view are applied on the main thread through
                // scheduleResize.
                banner.setSizeChangeListener { newWidth, newHeight ->
                    scheduleResize(realBannerView, newWidth, newHeight)
                }

                true
            } else {
                Logger.error("BannerView - The banner view is null")
                false
            }
        }
        // The attach outcome feeds adDisplayedListener, which bindListeners ties to a
        // ShowBannerTask.
        adDisplay.adDisplayedListener.set(wasAttached)
        if (wasAttached) {
            banner.onBannerAttachedToView()
        }
    }

    private fun scheduleResize(realBannerView: View, width: Int, height: Int) {
        requestExecutor.submit({ resizeBanner(realBannerView, width, height) }, true)
    }

    /**
     * Resizes arriving after destroy are ignored.
     */
    private fun resizeBanner(realBannerView: View, width: Int, height: Int) {
        if (!isDestroyed()) {
            realBannerView.layoutParams = LayoutParams(width, height, Gravity.CENTER)
        }
    }

    /**
     * Stops auto-requests for the placement first, using 0 when the id is missing or not numeric,
     * then posts onError to the listener.
     */
    private fun reportError(error: BannerError) {
        loadTracker.stopAutoRequest(
            Constants.AdType.BANNER,
            placementId?.toIntOrNull() ?: 0,
            false
        )
        Logger.debug("BannerView - error occurred - failure ${error.failure} with message ${error.errorMessage}")
        requestExecutor.submit(
            {
                bannerListener?.onError(placementId.toString(), error)
            },
            true
        )
    }

    /**
     * @return All metadata for a given impression (e.g., CPM, network, ad type, session id, etc).
     * @see [ImpressionData]
     */
    val impressionData: ImpressionData
        get() {
            // Before a filled result, or when it has no network result, a placeholder with zero
            // values is returned instead of real data.
            val result = resultFuture.getOrNull()
            val networkResult = result?.networkResult
            val impressionData = networkResult?.let { result ->
                ImpressionDataInternal.create(
                    result,
                    result.pricingValue,
                    sessionTracker
                )
            }
            return impressionData ?: ImpressionDataUnavailable(PlacementType.BANNER, 0, null, "0")
        }

    fun destroy() {
        // Only the first call has an effect.
        if (destroyed.compareAndSet(false, true)) {
            if (loadRequested.get()) {
                placementStateReporter.onBannerDestroy(
                    mediationRequest,
                    pendingDisplay?.placementShow
                )

                // once the load completes, tear down the banner
                resultFuture.addListener(requestExecutor) { result, exception ->
                    Logger.debug("BannerView - destroy - banner view: $this")
                    cleanup()
                }
                // Stops pending retries for the request's placement.
                loadTracker.stopRetry((mediationRequest.placementId), true)
            } else {
                // With no load started, mediationRequest stays unassigned; a later load is still
                // rejected by the destroyed check.
                loadRequested.set(true)
            }
        }
    }

    /**
     * Returns whether this instance is destroyed or not.
     *
     * @return true if this [BannerView] instance is already destroyed
     */
    fun isDestroyed(): Boolean = destroyed.get()

    private fun bindListeners(
        adDisplay: AdDisplay,
        requestExecutor: MainThreadExecutor,
        placementId: String
    ) {
        // Clicks reach the listener on the main thread with only the placement id.
        adDisplay.clickEventStream.subscribe(requestExecutor) { claim ->
            notifyClick(placementId, claim)
        }

        adDisplay.adDisplayedListener.bind(
            requestExecutor,
            ShowBannerTask(this, placementId)
        )
    }

    private fun notifyClick(placementId: String, claim: Boolean?) {
        bannerListener?.let { listener ->
            listener.onClick(placementId)
        }
    }

    /**
     * Clearing the field before destroying makes a still-queued attach find nothing; cancelling
     * the request stops any other pending attach.
     */
    private fun cleanup() {
        bannerWrapper?.let { banner ->
            bannerWrapper = null
            banner.setSizeChangeListener(null)
            destroyBanner(banner, pendingDisplay?.adDisplay)
        }
        if (loadRequested.get()) {
            mediationRequest.setCancelled(true)
        }
        removeAllViews()
    }

    /**
     * Destroys the network banner, then sends a destroyed event on the display stream when an
     * AdDisplay is known.
     */
    private fun destroyBanner(banner: BannerWrapper, adDisplay: AdDisplay?): Boolean {
        val wasDestroyed = banner.destroyBanner(true)
        adDisplay?.displayEventStream?.sendEvent(BannerDestroyedEvent())
        return wasDestroyed
    }

    /**
     * Groups the three values from one display callback for later reporting and cleanup.
     */
    private class PendingDisplay(
        val displayResult: DisplayResult,
        val placementShow: PlacementShowController,
        val adDisplay: AdDisplay
    )

    companion object
}
