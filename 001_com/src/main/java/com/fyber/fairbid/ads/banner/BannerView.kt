/*
 * A FrameLayout that requests one banner for a numeric placement, waits for the result, and places
 * the network's banner view inside itself once it is on screen. load builds a MediationRequest and
 * sends it to the mediation manager. addFutureListener routes the returned future either to
 * onLoadSuccess, which stores the result in bannerFuture, or to onLoadFailure, which schedules an
 * auto-retry and reports the error. tryShowBanner runs after a load and on every window attach or
 * detach, and hands a stored result to handleLoadResult at most once; the real view is then
 * attached on the work executor. Each instance loads at most once, destroy tears everything down,
 * and all listener callbacks are posted to the main handler.
 */
package com.fyber.fairbid.ads.banner

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import com.fyber.FairBid
import com.fyber.fairbid.AdHeightCalculator
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.DefaultImpressionDataFactory
import com.fyber.fairbid.DisplayManager2
import com.fyber.fairbid.ImpressionDataFactory
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.PlacementRequestResultImpl
import com.fyber.fairbid.PlacementShowResult
import com.fyber.fairbid.FetchCallback
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class BannerView : FrameLayout {
    /**
     * Constructor for use from code; the id is only validated when load runs, so a non-numeric id
     * fails there.
     */
    constructor(context: Context, placementId: String) : super(context) {
        this.placementId = placementId
    }

    /**
     * Background executor on which future listeners and display-event subscriptions run.
     */
    private val executor = FairBidInternal.AnalyticsRegistry.executorService()
    /**
     * Executor used for every view-hierarchy change in this class: attaching, resizing and tearing
     * down the banner.
     */
    private val workExecutor = FairBidInternal.AnalyticsRegistry.uiThreadExecutorService()
    /**
     * Every bannerListener callback is posted through this handler.
     */
    private val mainHandler = FairBidInternal.AnalyticsRegistry.uiHandler()
    /**
     * These casts to concrete types throw ClassCastException during construction if the registry
     * returns another type.
     */
    private val bannerRequester = FairBidInternal.AnalyticsRegistry.displayManager() as DisplayManager2
    private val adVisibilityController =
        FairBidInternal.AnalyticsRegistry.mediationEventReporter() as MediationEventReporter
    private val mediationManagerProvider = FairBidInternal.AnalyticsRegistry.mediationManager()
    private val clockHelper = FairBidInternal.AnalyticsRegistry.clockHelper()
    private val userSessionTracker = FairBidInternal.components.userSessionTracker.value as UserSessionTracker
    private val bannerLoader = FairBidInternal.AnalyticsRegistry.autoRequestController() as AutoRequestController
    private val adHeightCalculator = FairBidInternal.components.adHeightCalculator.value as AdHeightCalculator

    /**
     * Null until a constructor sets it; the XML path only sets it when the attribute parses as an
     * Int.
     */
    private var placementId: String? = null

    /**
     * destroyed and loadRequested only ever flip from false to true; bannerAttached makes
     * tryShowBanner pass a result to handleLoadResult at most once.
     */
    private val destroyed = AtomicBoolean(false)
    private val loadRequested = AtomicBoolean(false)
    private val bannerAttached = AtomicBoolean(false)

    /**
     * Wrapper of the attached banner; destroy clears it before tearing it down so the teardown
     * runs once.
     */
    private var bannerWrapper: BannerWrapper? = null
    private var currentShow: PlacementShowResult? = null

    /**
     * Holds the successful request result; tryShowBanner and getImpressionData read it without
     * blocking, and destroy's teardown waits for it to complete.
     */
    private val bannerFuture = SettableFuture.create<PlacementRequestResult>()

    var bannerListener: BannerListener? = null

    /**
     * Assigned by load and replaced by each auto-retry; destroy and setVisibility only read it
     * behind the loadRequested and bannerAttached checks.
     */
    private lateinit var mediationRequest: MediationRequest

    /**
     * Passed with every placement request; forwards the start event with the current request id to
     * the listener on the main thread and returns null as the callback's result.
     */
    private val onRequestStartedListener = FetchCallback {
        mainHandler.post {
            bannerListener?.onRequestStart(it.toString(), mediationRequest.requestId)
        }
        null
    }

    /**
     * Inflation constructor: only when loadAdOnCreate is exactly "true" (toBooleanStrictOrNull
     * rejects other spellings such as "TRUE") does it read placementId, size and adaptive and call
     * load immediately.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (attrs != null) {
            val loadOnCreate =
                attrs.getAttributeValue(null, "loadAdOnCreate")?.toBooleanStrictOrNull() ?: false
            if (loadOnCreate) {
                val placementId = attrs.getAttributeValue(null, "placementId")
                // A non-numeric id is dropped, so load then reports the missing-id configuration
                // error rather than the invalid-id error.
                if (placementId?.toIntOrNull() != null) {
                    this.placementId = placementId
                }

                val bannerOptions = BannerOptions()

                attrs.getAttributeValue(null, "size")?.let {
                    // Matching is case-insensitive, so "mrec" and "Mrec" both select MREC; any
                    // other value logs and falls back to SMART.
                    val sizeType = it.uppercase(Locale.ROOT)
                    val bannerSize =
                        when (sizeType) {
                            "MREC" -> BannerSize.MREC
                            "SMART" -> BannerSize.SMART
                            else -> {
                                Logger.debug(
                                    ("BannerView - Banner size [$it] is not recognized, please use 'SMART' or 'MREC'.\n                                          \"|Using the default 'SMART' for this instance").trimMargin()
                                )

                                BannerSize.SMART
                            }
                        }

                    bannerOptions.withSize(bannerSize)
                }

                // The default for the adaptive attribute is the value a fresh BannerOptions
                // already has, so omitting it keeps that value.
                bannerOptions.setAdaptive(
                    attrs.getAttributeBooleanValue(null, "adaptive", bannerOptions.internalOptions.isAdaptive)
                )

                load(bannerOptions)
            }
        }
    }

    /**
     * defStyleAttr is ignored; this delegates to the two-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs)

    /**
     * Runs on the background executor. The result is stored before tryShowBanner so the gate can
     * see it; if the view is not yet attached or visible, attachment waits for onAttachedToWindow.
     */
    private fun onLoadSuccess(requestResult: PlacementRequestResult) {
        bannerFuture.set(requestResult)

        tryShowBanner()

        mainHandler.post {
            bannerListener?.onLoad(placementId.toString())
        }
    }

    /**
     * Every failure, including no-fill and display problems from handleLoadResult, schedules a
     * retry based on the current request before the listener hears of the error. The retry
     * callback gets a fresh request; if this view was destroyed meanwhile, it marks that request
     * cancelled instead of sending it.
     */
    private fun onLoadFailure(e: BannerError) {
        // Request auto-retry
        bannerLoader.scheduleAutoRequest(
            { retryMediationRequest ->
                if (!isDestroyed()) {
                    // The new request replaces the stored one, so destroy, visibility reports and
                    // onRequestStart use its id.
                    mediationRequest = retryMediationRequest
                    val future = (mediationManagerProvider as MediationManager).requestPlacement(
                        retryMediationRequest,
                        onRequestStartedListener
                    )
                    addFutureListener(future)
                } else {
                    Logger.debug("BannerView - the banner was already destroyed, not performing the auto-retry.")
                    retryMediationRequest.isCancelled = true
                }
            },
            mediationRequest,
            false
        )

        notifyError(e)
    }

    private fun notifyError(e: BannerError) {
        Logger.debug("BannerView - error occurred - failure ${e.failure} with message ${e.errorMessage}")

        mainHandler.post { bannerListener?.onError(placementId.toString(), e) }
    }

    /**
     * A result whose fetch did not succeed maps to NO_FILL; a throwable maps to INTERNAL with its
     * message. Both go through onLoadFailure and therefore retry.
     */
    private fun addFutureListener(future: SettableFuture<PlacementRequestResult>) {
        future.addListener({ requestResult, t ->
            requestResult?.let { result ->
                if ((result as PlacementRequestResultImpl).isFetchSuccessful) {
                    onLoadSuccess(result)
                } else {
                    onLoadFailure(BannerError("No fill", RequestFailure.NO_FILL))
                }
            }

            t?.let {
                onLoadFailure(BannerError(it.message, RequestFailure.INTERNAL))
            }
        }, executor)
    }

    /**
     * Synchronized so that calls from the background executor and from UI callbacks can't both
     * pass the bannerAttached check. Before API 19 isAttachedToWindow isn't available, so having a
     * parent is used as the attached test.
     */
    private fun tryShowBanner() {
        synchronized(this) {
            bannerFuture.getValueOrDefault(null)
                ?.let { requestResult ->
                    val attachedToWindow =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) isAttachedToWindow else parent != null
                    if (attachedToWindow && visibility == VISIBLE && !bannerAttached.get()) {
                        bannerAttached.set(true)
                        handleLoadResult(requestResult)
                    }
                }
        }
    }

    /**
     * Exposes the same callback instance that is passed with each request.
     */
    val onRequestStarted: FetchCallback
        get() = onRequestStartedListener

    @JvmOverloads
    fun load(bannerOptions: BannerOptions = BannerOptions()) {
        if (!FairBid.assertStarted()) {
            val errorMessage = "BannerView - FairBid was not started yet. Please call FairBid.start()"
            Logger.error(errorMessage)

            notifyError(BannerError("FairBid was not started yet", RequestFailure.INTERNAL))
            return
        }

        if (placementId == null) {
            val errorMessage = "BannerView - There was no proper placement id to request"
            Logger.error(errorMessage)

            notifyError(BannerError("There was no proper placement id to request", RequestFailure.CONFIGURATION_ERROR))
            return
        }

        if (placementId!!.toIntOrNull() == null) {
            val errorMessage = "BannerView - The placement id [$placementId] is invalid"
            Logger.error(errorMessage)

            notifyError(BannerError("The provided placement id it invalid", RequestFailure.INTERNAL))
            return
        }

        if (destroyed.get()) {
            val errorMessage =
                "BannerView - this BannerView instance has already been destroyed. Please use a new instance for a new banner load."

            Logger.error(errorMessage)

            notifyError(BannerError("Banner instance already destroyed", RequestFailure.INTERNAL))
            return
        }

        if (!loadRequested.compareAndSet(false, true)) {
            val errorMessage =
                "BannerView - this BannerView instance has already been used for loading. Please use a new instance for a new banner load."

            Logger.error(errorMessage)

            notifyError(BannerError("Reused banner instance for load", RequestFailure.INTERNAL))
            return
        }

        val placementIdValue = placementId?.toIntOrNull()
            ?: throw IllegalArgumentException("The placement ID should contain only digits.")
        mediationRequest = MediationRequest(Constants.AdType.BANNER, placementIdValue, bannerOptions).also {
            it.setRequestFromAdObject()
            it.setInternalBannerOptions(copyBannerViewOptions(bannerOptions).internalOptions)
        }
        val request = (mediationManagerProvider as MediationManager).requestPlacement(
            mediationRequest,
            onRequestStartedListener
        )

        addFutureListener(request)
    }

    /**
     * Asks the display manager to show the stored result; the callback receives the display
     * result, the show and its AdDisplay. A success leads to attachment only when the wrapper
     * reports its view available. Otherwise, as with a display failure, control goes through
     * onLoadFailure and so also schedules a retry.
     */
    private fun handleLoadResult(placementRequestResult: PlacementRequestResult) {
        bannerRequester.showWithRequestResult(
            placementRequestResult,
            clockHelper.currentTimeMillis,
            null
        ) { result, placementShow, adDisplay ->
            if (result.isSuccess) {
                if (result.isSuccess && result.bannerWrapper?.isViewAvailable() == true) {
                    val bannerShow = PlacementShowResult(result, placementShow, adDisplay)
                    handleShow(bannerShow, mediationRequest)
                } else {
                    val networkName = placementShow.currentNetworkModel?.name ?: "[unknown]"
                    val errorMessage =
                        "Something unexpected happened - The first 'display event' for this banner view ($this) was " +
                                "received but there's no BannerView associated to the load success from $networkName " +
                                "to be attached on screen"
                    onLoadFailure(BannerError(errorMessage, RequestFailure.UNKNOWN))
                }
            } else {
                onLoadFailure(BannerError(result.errorMessage, result.fetchFailure))
            }
        }
    }

    /**
     * Records the show first, so that destroy and visibility reports can reference its
     * placementShow.
     */
    private fun handleShow(
        bannerShow: PlacementShowResult,
        request: MediationRequest,
    ) {
        currentShow = bannerShow

        val display = bannerShow.adDisplay
        val bannerWrapper = bannerShow.displayResult.bannerWrapper

        if (isDestroyed() && bannerWrapper != null) {
            /*
             * The ad gets destroyed if the banner view was destroyed before we handled the display event, otherwise
             * we observe the destroy proper and clean everything whenever the ad gets destroyed by the internal events.
             */
            workExecutor.execute {
                bannerWrapper.destroyBanner(true)
                display?.displayEventStream?.sendEvent(DisplayResult.BANNER_DESTROYED)
            }
            return
        }
        // placementId is non-null here because load only sends a request after checking it.
        postAttachBanner(bannerWrapper, request, display, bannerShow.placementShow.placementRequestResult)
        observeDisplayEvents(display, executor, placementId!!)
    }

    /**
     * The wrapper is stored on the calling thread but read again inside the posted task, so a
     * destroy that clears bannerWrapper in between makes the task log and skip attaching.
     */
    private fun postAttachBanner(
        wrapper: BannerWrapper?,
        request: MediationRequest,
        display: AdDisplay,
        requestResult: PlacementRequestResult,
    ) {
        if (wrapper != null) {
            bannerWrapper = wrapper

            workExecutor.execute {
                bannerWrapper?.let {
                    attachBannerView(it, request, display, requestResult)
                } ?: Logger.error("BannerView - The banner doesn't exist anymore")
            }
        } else Logger.error("BannerView - There's an unknown issue with the banner")
    }

    /**
     * Completes adDisplayedListener with false when the request was cancelled or there is no real
     * view, and with true only after the view is in this layout; observeDisplayEvents waits on
     * that completion to fire onShow.
     */
    private fun attachBannerView(
        wrapper: BannerWrapper,
        request: MediationRequest,
        display: AdDisplay,
        requestResult: PlacementRequestResult,
    ) {
        if (request.isCancelled) {
            display.adDisplayedListener.set(false)
            return
        }

        val realBannerView = wrapper.realBannerView
        if (realBannerView == null) {
            Logger.error("BannerView - The banner view is null")
            display.adDisplayedListener.set(false)
            return
        } else {
            Logger.debug("BannerView - Attaching the banner to the UI hierarchy")
        }

        (realBannerView.parent as ViewManager?)?.run {
            Logger.debug("BannerView - The banner view has a parent, let's remove it from there...")
            removeView(realBannerView)
        }

        this@BannerView.removeAllViews()

        // Height comes from the calculator, using the wrapper's height and the request; width is taken from the wrapper unchanged.
        val adHeight = adHeightCalculator.clampBannerHeight(wrapper.adHeight, request)
        this@BannerView.addView(
            realBannerView,
            FrameLayout.LayoutParams(wrapper.adWidth, adHeight, Gravity.CENTER)
        )

        // Later size changes from the network are applied on the same executor and ignored once
        // this view is destroyed.
        wrapper.setSizeChangeListener { width, height ->
            workExecutor.execute {
                if (!this@BannerView.isDestroyed()) {
                    realBannerView.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                }
            }
        }

        display.adDisplayedListener.set(true)

        // The wrapper is notified only after the displayed listener has been completed.
        wrapper.onBannerAttachedToView()
    }

    /**
     * Both click events and the displayed completion arrive on the background executor and are
     * re-posted to the main handler; placementId is captured as a non-null value.
     */
    private fun observeDisplayEvents(
        display: AdDisplay,
        executor: ScheduledThreadPoolExecutor,
        placementId: String,
    ) {
        display.clickEventStream.subscribe(
            executor
        ) {
            mainHandler.post {
                bannerListener?.onClick(placementId)
            }
        }

        FutureBinder.onCompletion(display.adDisplayedListener, executor) {
            mainHandler.post {
                bannerListener?.onShow(placementId, getImpressionData())
            }
        }
    }

    /**
     * Falls back to default banner impression data when there is no result yet, the result has no
     * network result, or the factory returns null. Otherwise the data is built from the network
     * result, its pricing value and the user session tracker.
     */
    fun getImpressionData(): ImpressionData {
        val requestResult = bannerFuture.getValueOrDefault(null)
        requestResult?.let {
            (requestResult as PlacementRequestResultImpl).networkResult?.let {
                return ImpressionDataFactory.createImpressionData(
                    it,
                    it.pricingValue,
                    userSessionTracker
                ) ?: DefaultImpressionDataFactory.create(PlacementType.BANNER)
            }
        }

        return DefaultImpressionDataFactory.create(PlacementType.BANNER)
    }

    /**
     * This method destroys this [BannerView] instance, if it was previously used for a banner load. If the instance
     * wasn't used to load, the load will actually be canceled, and, in this case, this [BannerView] will become
     * useless.
     */
    fun destroy() {
        // Only the first call gets past this point; repeated calls return immediately.
        val value = destroyed.compareAndSet(false, true)

        if (!value) return

        // When a load was requested, this reports the destroy, queues the teardown on workExecutor
        // until bannerFuture completes, and stops auto-retries for the placement. The teardown
        // clears bannerWrapper before destroying the banner, so a pending postAttachBanner task
        // finds nothing to attach.
        val load = loadRequested.get()
        if (load) {
            adVisibilityController.reportAdDestroy(mediationRequest, currentShow?.placementShow, null)

            bannerFuture.addListener({ _, _ ->
                Logger.debug("BannerView - destroy - banner view: $this")

                bannerWrapper?.let { wrapper ->
                    bannerWrapper = null
                    wrapper.setSizeChangeListener(null)
                    val display = currentShow?.adDisplay
                    wrapper.destroyBanner(true)
                    display?.displayEventStream?.sendEvent(DisplayResult.BANNER_DESTROYED)
                }

                if (load) {
                    mediationRequest.isCancelled = true
                }

                this@BannerView.removeAllViews()
            }, workExecutor)

            bannerLoader.stopRetry(mediationRequest.placementId)
        } else {
            // With no load yet, claiming loadRequested blocks any later load; since destroyed is
            // already set, load reports the destroyed error first.
            loadRequested.set(true)
        }
    }

    /**
     * Returns `true` if [destroy] was called on this [BannerView], `false` otherwise.
     */
    fun isDestroyed() = destroyed.get()

    /**
     * Re-runs the gate on every attach change; the checks inside tryShowBanner decide whether
     * anything is attached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        tryShowBanner()
    }

    /**
     * Attaching is the trigger when a load finished before the view was placed on screen.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        tryShowBanner()
    }

    /**
     * Hide and unhide are reported only after a banner was attached, and only when visibility
     * changes between visible and not visible. For example, VISIBLE to GONE reports hide, GONE to
     * INVISIBLE reports nothing, and INVISIBLE to VISIBLE reports unhide. The new visibility is
     * applied in every case.
     */
    override fun setVisibility(visibility: Int) {
        if (bannerAttached.get()) {
            if (this.visibility == View.VISIBLE && visibility != View.VISIBLE ||
                (this.visibility == View.INVISIBLE || this.visibility == View.GONE) && visibility == View.VISIBLE
            ) {
                if (visibility == VISIBLE) {
                    adVisibilityController.reportBannerUnhide(mediationRequest, currentShow?.placementShow)
                } else if (visibility == INVISIBLE || visibility == GONE) {
                    adVisibilityController.reportBannerHide(mediationRequest, currentShow?.placementShow)
                }
            }
        }

        super.setVisibility(visibility)

        tryShowBanner()
    }

    companion object
}

// Copies the options so that later changes by the caller don't affect the running request
private fun copyBannerViewOptions(bannerOptions: BannerOptions): BannerOptions =
    BannerOptions().apply {
        // Only the size and the adaptive flag are carried over; load passes these internal options
        // to the request.
        withSize(bannerOptions.internalOptions.bannerSize)
        setAdaptive(bannerOptions.internalOptions.isAdaptive)
    }
