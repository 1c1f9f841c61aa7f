/*
 * Builds analytics events for the mediation flow and hands each one to blockingEventSender through
 * SenderUtils.dispatch. Most report methods follow the same path. The event factory creates an
 * event of a given AnalyticsEventType, and applyAutoRequestFlag turns it into a copy that carries
 * the auto-request setting. The method then fills requestInfo, networkInfo, consentInfo,
 * errorMetadata and params before dispatching. The companion object holds the shared builders:
 * buildRequestInfo maps a MediationRequest, toNetworkInfo and parseIaHeaders turn null inputs into
 * defaults, and the apply helpers fill show, timing and fallback fields. Mediation start is the
 * only report that waits, because it needs adapter statuses that arrive on ioExecutorService.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * MediationEventReporter handles the events related to the mediation layer.
 */
class MediationEventReporter(
    val eventFactory: AdEventFactory,
    val privacyParamsFactory: PrivacyInfoProvider,
    val ioExecutorService: ScheduledThreadPoolExecutor,
    val clockHelper: Utils.ClockHelper,
    val screenUtils: ScreenUtils,
    val user: IUser,
    val blockingEventSender: BlockingEventSender,
    val trackingIDsUtils: InstallIdProvider,
    val fullscreenAdCloseTimestampTracker: ClockedMapStore,
    val autoRequestController: Lazy<*>,
    val sdkStartReporter: SdkStartEventTracker,
    val crashReportUtils: CrashReportUtils,
) : AnalyticsProvider {

    /**
     * The blocking sender, under the name most reporters send through.
     */
    val eventSender: BlockingEventSender
        get() = blockingEventSender

    /**
     * The sender whose configuration falls back on the events configuration of /mediate.
     */
    val fallbackProvider: BlockingEventSender
        get() = blockingEventSender

    /**
     * Returns a copy of [event] carrying the `auto_requesting_enabled` flag.
     * The value comes from the placement's default ad unit, falling back to the
     * ad type setting of the SDK config. For non-banner ad types the per-placement
     * state is used next, and a value equal to the global setting is not reported.
     * The key is only added when a value remains.
     */
    fun applyAutoRequestFlag(event: QueuedEvent, adType: Constants.AdType, placementId: Int): QueuedEvent {
        // Reading value makes the Lazy initialize on first use. The cast throws ClassCastException
        // if the held object is not an AutoRequestController, so every report that goes through
        // here needs that controller to be set up.
        val controller = autoRequestController.value as AutoRequestController
        // The provider's result must be a Placement or the cast throws. Its adType, not the adType
        // argument, selects the SDK config section read below.
        val placement = controller.placementRetriever(placementId) as Placement
        // The ad unit setting wins. Only when it is null is the auto_request key read from the SDK
        // config section for this ad type, and a missing config or key leaves null.
        var autoRequest: Boolean? = placement.defaultAdUnit.settings.autoRequest
            ?: controller.mediationConfig.takeIf { it.isLoaded }?.sdkConfiguration
                ?.let { AdTypeConfigs.forAdType(it, placement.adType) }
                ?.get<Boolean?>("auto_request", null)

        // Banner example: the ad unit says true and the global switch is also true, so true is
        // still reported. Banners skip both the per-placement state and the global comparison.
        val effective = if (adType == Constants.AdType.BANNER) {
            TriStateUtils.run { autoRequest.toTriState() }
        } else {
            // The per-placement state is read only when the ad unit and the config both left the
            // value null.
            if (autoRequest == null) {
                autoRequest = controller.placementEnabled.get(placementId) as Boolean?
            }
            // Example: a resolved false with global true stays false and is reported. A resolved
            // true with global true becomes null, so the key is dropped.
            if (autoRequest == controller.globalAutoRequestEnabled.get()) {
                autoRequest = null
            }
            TriStateUtils.run { autoRequest.toTriState() }
        }

        // The flag is written into the params of the returned copy, so callers must keep the
        // returned event. When the effective value is null, no key is written.
        return event.copy().also {
            effective.value?.let { v -> it.params["auto_requesting_enabled"] = v }
        }
    }

    /**
     * Reports mediation start with whether the cache was used and the time since the session
     * started. With no networks the event is sent at once; otherwise it waits for the adapter
     * statuses so that adapter infos can be attached.
     */
    fun reportMediationStart(
        networks: List<NetworkAdapter>?,
        useCache: Boolean
    ) {
        // The session start is read as the second element of a Pair held by sessionIdWithTimestamp, and a
        // value of any other shape makes a cast throw. Example: a start of 1000 and a clock of
        // 1250 give a latency of 250.
        val sessionStartTime =
            ((trackingIDsUtils.sessionId.sessionIdWithTimestamp.value as Pair<*, *>).second as Number).toLong()

        val latency = clockHelper.currentTimeMillis - sessionStartTime

        val starEvent = eventFactory.createEvent(AnalyticsEventType.MEDIATION_START).apply {
            params["cached"] = useCache
            params["latency"] = latency
        }

        // Null and empty lists both skip the wait, so the event is dispatched on the calling
        // thread without adapterInfos.
        if (networks.isNullOrEmpty()) {
            SenderUtils.dispatch(blockingEventSender, starEvent, "event", starEvent, false)
        } else {
            // The repository is fetched once and passed into the listener, so the callback reads
            // the same instance whose ready signal it waited on.
            val adapterStatusRepository = FairBidInternal.AnalyticsRegistry.adapterStatusRepository()

            // Sent once the adapter statuses are ready
            adapterStatusRepository.ready.addListener({ _, _ ->
                // Runs on ioExecutorService, so the adapter infos are built and the event is
                // dispatched off the calling thread.
                sendMediationStart(starEvent, networks, adapterStatusRepository, this)
            }, ioExecutorService)
        }
    }

    /**
     * Adapter start failures carry only the error message and the network name. No request info or
     * auto-request flag is attached.
     */
    fun reportAdapterStartFailure(networkName: String, error: AdapterErrorCode) {
        val event = eventFactory.createEvent(AnalyticsEventType.ADAPTER_START_FAILURE).apply {
            params["error_message"] = error.message
            networkInfo = NetworkNameDataProvider(networkName)
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    /**
     * Success takes the adType and placementId for the auto-request flag from the request, while
     * the error and invalid-response reports below take them from the Placement.
     */
    fun reportAuctionResponseSuccess(
        request: MediationRequest,
        adUnitConfig: AdUnitConfig,
        requestLatency: Long,
        statusCode: Int,
        isFallback: Boolean,
    ) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.AUCTION_RESPONSE_SUCCESS), request.adType, request.placementId)
            .apply {
                requestInfo = buildRequestInfo(request)
                networkInfo = AdUnitNetworkInfo(adUnitConfig.networkType)
                consentInfo = privacyParamsFactory.consentInfo
                params["latency"] = requestLatency
                params["status_code"] = statusCode
                params["fallback"] = isFallback
            }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportAuctionResponseError(
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        request: MediationRequest,
        requestStartTime: Long,
        statusCode: Int,
        message: String,
        isFallback: Boolean,
    ) {
        // Latency is computed here from the start time, unlike the success report, which receives
        // it ready-made. Example: a start of 5000 and a clock of 5320 give 320.
        val requestLatency = clockHelper.currentTimeMillis - requestStartTime
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.AUCTION_RESPONSE_ERROR), placement.adType, placement.id)
            .apply {
                requestInfo = buildRequestInfo(request)
                networkInfo = AdUnitNetworkInfo(adUnitConfig.networkType)
                consentInfo = privacyParamsFactory.consentInfo
                params["latency"] = requestLatency
                params["status_code"] = statusCode
                params["error_message"] = message
                params["fallback"] = isFallback
            }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportAuctionInvalidResponse(
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        request: MediationRequest,
    ) {
        // Invalid responses carry request, network and consent info only, with no latency, status
        // code or message.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.AUCTION_INVALID_RESPONSE_ERROR), placement.adType, placement.id)
            .apply {
                requestInfo = buildRequestInfo(request)
                networkInfo = AdUnitNetworkInfo(adUnitConfig.networkType)
                consentInfo = privacyParamsFactory.consentInfo
            }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }


    fun reportAuctionFallback(
        networkModel: NetworkModel?,
        adUnitConfig: AdUnitConfig,
        mediationRequest: MediationRequest,
        reason: FallbackEvent
    ) {
        // This report does not go through applyAutoRequestFlag, so the event never carries
        // auto_requesting_enabled.
        val event = eventFactory.createEvent(AnalyticsEventType.AUCTION_FALLBACK).apply {
            // With no network model the ad unit's network type is used, and ecpm below is then
            // null.
            networkInfo = networkModel?.toNetworkInfo() ?: AdUnitNetworkInfo(adUnitConfig.networkType)
            requestInfo = buildRequestInfo(mediationRequest)
            consentInfo = privacyParamsFactory.consentInfo
            params["ecpm"] = networkModel?.ecpm
            params["fallback"] = reason.fallback
            params["fallback_name"] = reason.fallbackName
            // A null fallbackReason writes a null value under fallback_reason; the key is still
            // set.
            params["fallback_reason"] = reason.fallbackReason?.reasonString
        }

        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportBannerRefreshTrigger(
        request: MediationRequest,
        timeToRefresh: Int?
    ) {
        // timeToRefresh is passed in and may be null, whereas the no-fill and UI-error reports
        // read refresh_interval from the request itself.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.BANNER_REFRESH_TRIGGER), request.adType, request.placementId).apply {
            requestInfo = buildRequestInfo(request)
            params["refresh_interval"] = timeToRefresh
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportBannerRefreshNoFill(request: MediationRequest) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.BANNER_REFRESH_NO_FILL), request.adType, request.placementId).apply {
            requestInfo = buildRequestInfo(request)
            params["refresh_interval"] = request.bannerRefreshInterval
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportBannerRefreshUiError(request: MediationRequest, networkModel: NetworkModel?, message: String) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.BANNER_REFRESH_UI_ERROR), request.adType, request.placementId).apply {
            requestInfo = buildRequestInfo(request)
            // toNetworkInfo accepts a null model and returns the default network info, so
            // networkInfo is always set here.
            networkInfo = networkModel.toNetworkInfo()
            params["refresh_interval"] = request.bannerRefreshInterval
            params["error_message"] = message
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    override fun reportAdDestroy(
        mediationRequest: MediationRequest,
        showFallbackController: ShowFallbackController?,
        mediationResult: NetworkModel?
    ) {
        val event = eventFactory.createEvent(AnalyticsEventType.AD_DESTROY).apply {
            requestInfo = buildRequestInfo(mediationRequest)
            // Prefers the fallback controller's current model and falls back to mediationResult.
            // When both are absent, networkInfo stays null, unlike the banner hide reports, where
            // a null model still gives default info.
            networkInfo = showFallbackController?.currentNetworkModel?.toNetworkInfo() ?: mediationResult?.toNetworkInfo()

            val fallbackBid = showFallbackController?.fallbackBid
            // The safe call means that a null controller or fallbackBid leaves errorMetadata null.
            // The hide, unhide and show-failure reports instead call parseIaHeaders on the
            // nullable value and always get an ErrorMetadata.
            errorMetadata = fallbackBid?.parseIaHeaders()
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    override fun reportBannerHide(request: MediationRequest, showFallbackController: ShowFallbackController?) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.BANNER_HIDE), request.adType, request.placementId).apply {
            requestInfo = buildRequestInfo(request)
            // toNetworkInfo is called on a possibly null value, so a null controller or model
            // gives the default network info rather than null.
            networkInfo = showFallbackController?.currentNetworkModel.toNetworkInfo()
            // parseIaHeaders runs even for a null controller, giving an ErrorMetadata whose fields
            // are all null.
            errorMetadata = showFallbackController?.fallbackBid.parseIaHeaders()
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    override fun reportBannerUnhide(request: MediationRequest, showFallbackController: ShowFallbackController?) {
        // Unhide builds the same fields as hide; only the event type differs.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.BANNER_UNHIDE), request.adType, request.placementId).apply {
            requestInfo = buildRequestInfo(request)
            networkInfo = showFallbackController?.currentNetworkModel.toNetworkInfo()
            errorMetadata = showFallbackController?.fallbackBid.parseIaHeaders()
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportAvailabilityCheck(
        placementId: Int,
        adType: Constants.AdType,
        isAvailable: Boolean,
        reason: FallbackEvent?,
        adRequestId: String?,
        mediationRequestId: String?,
        networkModel: NetworkModel?
    ) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.AVAILABILITY_CHECK), adType, placementId).apply {
            // Request info is assembled from raw ids because no MediationRequest is passed in.
            // Either id may be null, and the banner size and refresh mode slots are always null.
            requestInfo = MediationRequestInfo(
                adRequestId,
                mediationRequestId,
                AdTypeMapper.toCode(adType),
                placementId,
                null,
                null
            )
            // Without a model, networkInfo is left as the factory created it.
            networkModel?.let { netModel ->
                networkInfo = netModel.toNetworkInfo()
            }

            // A null reason falls back to FallbackDefaults.DEFAULT, so all three fallback keys are
            // always written.
            val fallbackInfo = reason ?: FallbackDefaults.DEFAULT
            params["fallback"] = fallbackInfo.fallback
            params["fallback_name"] = fallbackInfo.fallbackName
            params["fallback_reason"] = fallbackInfo.fallbackReason?.reasonString
            params["available"] = isAvailable
        }

        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportShowAttempt(adType: Constants.AdType, placementId: Int, request: MediationRequest) {
        // The auto-request flag uses the adType and placementId arguments, not the values inside
        // request.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.SHOW_ATTEMPT), adType, placementId).apply {
            requestInfo = buildRequestInfo(request)
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportShowFailError(
        fallbackController: ShowFallbackController,
        latency: Long,
        age: Long,
        message: String?
    ) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.SHOW_FAIL_ERROR), fallbackController.adType, fallbackController.placementId).apply {
            // applyShowTiming first sets requestInfo and networkInfo from the controller's
            // WaterfallRequestContext and then adds age and latency. applyShowInfo then writes the
            // fallback keys that match the winner source.
            applyShowTiming(this, fallbackController, latency, age)
            applyShowInfo(this, fallbackController)
            params["error_message"] = message
            // parseIaHeaders is called on the possibly null fallbackBid, so errorMetadata is never
            // null here.
            errorMetadata = fallbackController.fallbackBid.parseIaHeaders()
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportPmnResponseFailure(
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        fairBidResponse: MediationRequest,
        adaptOptions: BaseAdResponse?,
        message: String
    ) {
        // applyCommonParams returns a new copy with no network model, so networkInfo comes from
        // the ad unit's network type and errorMetadata from the adaptOptions headers. The message
        // and consent below are set on that copy.
        val event = applyCommonParams(
            applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.AUCTION_PMN_RESPONSE_FAILURE), placement.adType, placement.id),
            null, adUnitConfig, fairBidResponse, adaptOptions
        ).apply {
            params["error_message"] = message
            consentInfo = privacyParamsFactory.consentInfo
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportPmnLoadError(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        fairBidResponse: MediationRequest,
        adaptOptions: BaseAdResponse?,
        message: String,
        latency: Long
    ) {
        // Unlike the response-failure report, the network model is passed in, so networkInfo
        // describes that network instead of the ad unit.
        val event = applyCommonParams(
            applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.PMN_LOAD_ERROR), placement.adType, placement.id),
            networkModel, adUnitConfig, fairBidResponse, adaptOptions
        ).apply {
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["error_message"] = message
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportPmnLateLoadError(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        fairBidResponse: MediationRequest,
        adaptOptions: BaseAdResponse?,
        message: String,
        latency: Long
    ) {
        // Has the same fields as the load error; only the event type marks the load as late.
        val event = applyCommonParams(
            applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.PMN_LATE_LOAD_ERROR), placement.adType, placement.id),
            networkModel, adUnitConfig, fairBidResponse, adaptOptions
        ).apply {
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["error_message"] = message
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportAuctionFmpResponseFailure(
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        fairBidResponse: MediationRequest,
        adaptOptions: BaseAdResponse?,
        message: String,
        isFallback: Boolean
    ) {
        // FMP reports pass no network model, so network info always comes from the ad unit config.
        // They add the fallback flag, which the PMN reports lack.
        val event = applyCommonParams(
            applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.AUCTION_FMP_RESPONSE_FAILURE), placement.adType, placement.id),
            null, adUnitConfig, fairBidResponse, adaptOptions
        ).apply {
            consentInfo = privacyParamsFactory.consentInfo
            params["error_message"] = message
            params["fallback"] = isFallback
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportFmpLoadError(
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        fairBidResponse: MediationRequest,
        fmpConfig: BaseAdResponse?,
        message: String,
        latency: Long,
        isFallback: Boolean
    ) {
        // The fmpConfig headers fill errorMetadata; a null config gives all-null header fields.
        val event = applyCommonParams(
            applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.FMP_LOAD_ERROR), placement.adType, placement.id),
            null, adUnitConfig, fairBidResponse, fmpConfig
        ).apply {
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["error_message"] = message
            params["fallback"] = isFallback
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportFmpLateLoadError(
        placement: Placement,
        adUnitConfig: AdUnitConfig,
        fairBidResponse: MediationRequest,
        fmpConfig: BaseAdResponse?,
        message: String,
        latency: Long,
        isFallback: Boolean
    ) {
        // Has the same fields as the FMP load error; only the event type marks the load as late.
        val event = applyCommonParams(
            applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.FMP_LATE_LOAD_ERROR), placement.adType, placement.id),
            null, adUnitConfig, fairBidResponse, fmpConfig
        ).apply {
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["error_message"] = message
            params["fallback"] = isFallback
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchFill(
        request: MediationRequest,
        model: NetworkModel,
        latency: Long,
        cached: Boolean,
        age: Long
    ) {
        // Fill is the only fetch report that adds the network's ecpm. All fetch outcomes carry
        // tmn_timeout.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_FILL), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["cached"] = cached
            params["age"] = age
            params["ecpm"] = model.ecpm
            params["tmn_timeout"] = model.tmnTimeout
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchNoFill(
        request: MediationRequest,
        model: NetworkModel,
        latency: Long,
        cached: Boolean,
        age: Long,
        message: String?
    ) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_NOFILL), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["cached"] = cached
            params["age"] = age
            params["tmn_timeout"] = model.tmnTimeout
            // Null and empty messages both leave error_message out of params.
            message.takeIf { !it.isNullOrEmpty() }?.let {
                params["error_message"] = it
            }
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchTimeout(
        request: MediationRequest,
        model: NetworkModel,
        latency: Long,
        cached: Boolean
    ) {
        // Timeouts carry cached but no age or message.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_TIMEOUT), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["tmn_timeout"] = model.tmnTimeout
            params["cached"] = cached
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchAdapterNotStarted(
        request: MediationRequest,
        model: NetworkModel,
        reason: AdapterErrorCode
    ) {
        // Stores the adapter error's message text, not the error object.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_ADAPTER_NOT_STARTED), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["error_message"] = reason.message
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchUnsupportedAdType(
        request: MediationRequest,
        model: NetworkModel,
        reason: String
    ) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_UNSUPPORTED_AD_TYPE), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["error_message"] = reason
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchSkipped(
        request: MediationRequest,
        model: NetworkModel,
        errorMessage: String
    ) {
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_SKIPPED), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["error_message"] = errorMessage
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportBiddingTokenRetrievalFailure(
        request: MediationRequest,
        model: NetworkModel,
        latency: Long,
        async: Boolean
    ) {
        // Token failures carry latency and the async flag but no error message.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.BIDDING_TOKEN_RETRIEVAL_FAILURE), request.adType, request.placementId).apply {
            networkInfo = model.toNetworkInfo()
            requestInfo = buildRequestInfo(request)
            consentInfo = privacyParamsFactory.consentInfo
            params["latency"] = latency
            params["async"] = async
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportLossNotification(
        fairBidResponse: PlacementRequestResult,
        reason: LossNotificationReason
    ) {
        // The clock is read once, before the event is built, and used for the age below.
        val now = clockHelper.currentTimeMillis
        // fairBidResponse must be a WaterfallRequestContext; the cast throws otherwise.
        val context = fairBidResponse as WaterfallRequestContext
        val age = context.fallbackValue
        val networkResult = context.networkResult
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.LOSS_NOTIFICATION), context.placement.adType, context.placement.id).apply {
            requestInfo = buildRequestInfo(context.mediationRequest)
            errorMetadata = context.fallbackPricing.parseIaHeaders()
            params["loss_notification"] = reason
            // Age is the clock reading minus context.fallbackValue. Example: a clock of 9000 and a
            // fallbackValue of 8400 give 600.
            params["age"] = now - age
            // extractEcpm turns a missing result or a price of exactly zero into null.
            params["ecpm"] = extractEcpm(networkResult)
            // Without a network result, the context's ad unit type supplies the network info.
            networkInfo = networkResult?.let { it.networkModel.toNetworkInfo() }
                ?: AdUnitNetworkInfo(context.adUnit.networkType)
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportSnoopyMissingMetadata(
        showFallbackController: ShowFallbackController,
        reason: MissingMetadataException.MissingMetadataReason
    ) {
        val event = eventFactory.createEvent(AnalyticsEventType.SNOOPY_MISSING_METADATA).apply {
            // This report skips applyAutoRequestFlag. The controller's placementRequestResult must
            // be a WaterfallRequestContext, or the cast throws.
            requestInfo =
                buildRequestInfo((showFallbackController.placementRequestResult as WaterfallRequestContext).mediationRequest)
            networkInfo = showFallbackController.currentNetworkModel.toNetworkInfo()
            errorMetadata = showFallbackController.fallbackBid.parseIaHeaders()
            // triggered_by is always the fixed string impression, and the reason is stored in its
            // toString form.
            params["triggered_by"] = "impression"
            params["reason"] = reason.toString()
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTestSuiteShowFromPlacementScreen(placementId: Int, adType: Constants.AdType) {
        val event =
            eventFactory.createEvent(AnalyticsEventType.TEST_SUITE_SHOW_FROM_PLACEMENT_SCREEN)
                .apply {
                    // Request info has no ids, and isAutoRequest is forced to false on it. No
                    // auto_requesting_enabled param is added.
                    val requestInfo = MediationRequestInfo(null, null, AdTypeMapper.toCode(adType), placementId, null, null)
                    requestInfo.isAutoRequest = false
                    this.requestInfo = requestInfo
                }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun sendTestSuitePlacementScreenShown(placementId: Int, adType: Constants.AdType) {
        val event =
            eventFactory.createEvent(AnalyticsEventType.TEST_SUITE_PLACEMENT_SCREEN_SHOWN)
                .apply {
                    // The same request info as the show event: the ad type and the placement id.
                    val requestInfo = MediationRequestInfo(null, null, AdTypeMapper.toCode(adType), placementId, null, null)
                    requestInfo.isAutoRequest = false
                    this.requestInfo = requestInfo
                }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportMediationFailedToStart(errorCode: Int, errorMessage: String) {
        val event = eventFactory.createEvent(AnalyticsEventType.MEDIATION_FAILED_TO_START).apply {
            params["error_message"] = errorMessage
            // The code is stored as a string, so 3 is sent as "3".
            params["error_code"] = errorCode.toString()
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    fun reportTpnFetchAttempt(
        placementData: NetworkModel,
        thirdPartyMediationRequest: MediationRequest
    ) {
        // Attempts carry network, request and consent info only; the fetch outcome reports above
        // add the timing fields.
        val event = applyAutoRequestFlag(eventFactory.createEvent(AnalyticsEventType.TPN_FETCH_ATTEMPT), thirdPartyMediationRequest.adType, thirdPartyMediationRequest.placementId).apply {
            networkInfo = placementData.toNetworkInfo()
            requestInfo = buildRequestInfo(thirdPartyMediationRequest)
            consentInfo = privacyParamsFactory.consentInfo
        }
        SenderUtils.dispatch(blockingEventSender, event, "event", event, false)
    }

    companion object {

        /**
         * Called only from the listener in reportMediationStart, after the adapter statuses are
         * ready. It mutates that start event by attaching adapter infos built from networks and
         * the repository, then dispatches through the given instance's sender.
         */
        private fun sendMediationStart(
            starEvent: QueuedEvent,
            networks: List<NetworkAdapter>,
            adapterStatusRepository: AdapterStatusRepository2,
            instance: MediationEventReporter
        ) {
            starEvent.adapterInfos = NetworkAdapterInfos.toAdapterInfos(
                networks,
                adapterStatusRepository,
                false
            )

            SenderUtils.dispatch(instance.blockingEventSender, starEvent, "event", starEvent, false)
        }

        @JvmStatic
        fun applyCommonParams(
            event: QueuedEvent,
            networkModel: NetworkModel?,
            adUnitConfig: AdUnitConfig,
            request: MediationRequest,
            adaptOptions: BaseAdResponse?
        ): QueuedEvent {
            // Returns a new event made with copy, setting three fields at once. A null network
            // model falls back to the ad unit's network type.
            return event.copy(
                networkInfo = networkModel?.toNetworkInfo() ?: AdUnitNetworkInfo(adUnitConfig.networkType),
                requestInfo = buildRequestInfo(request),
                errorMetadata = adaptOptions.parseIaHeaders()
            )
        }

        /**
         * Works on a nullable receiver: a null response gives an empty map, so every field of the
         * result is null, and each header missing from the map gives null for its own field. The
         * lookups match the ErrorMetadata constructor by position, so reordering them would change
         * which field gets which header.
         */
        fun BaseAdResponse?.parseIaHeaders(): ErrorMetadata {
            val headers = this?.auctionHeaders.orEmpty()
            return ErrorMetadata(
                headers["X-IA-AdNetwork"],
                headers["X-IA-Adomain"],
                headers["X-IA-Campaign-ID"],
                headers["X-IA-Creative-ID"],
                headers["X-IA-Session"]
            )
        }

        fun applyRequestResult(
            event: QueuedEvent,
            fairBidResponse: PlacementRequestResult
        ) {
            // Mutates event in place and returns nothing. Any PlacementRequestResult that is not a
            // WaterfallRequestContext makes the cast throw.
            val context = fairBidResponse as WaterfallRequestContext
            val networkResult = context.networkResult
            event.apply {
                requestInfo = buildRequestInfo(context.mediationRequest)
                networkInfo = networkResult?.let { it.networkModel.toNetworkInfo() }
                    ?: AdUnitNetworkInfo(context.adUnit.networkType)
            }
        }

        @JvmStatic
        fun applyShowParams(
            event: QueuedEvent,
            fallbackController: ShowFallbackController
        ): QueuedEvent {
            // Mutates and returns the same event so calls can be chained, as applyShowTiming does.
            // Network info falls back to the context's ad unit type when the controller has no
            // current model.
            val context = fallbackController.placementRequestResult as WaterfallRequestContext
            event.apply {
                requestInfo = buildRequestInfo(context.mediationRequest)
                networkInfo = fallbackController.currentNetworkModel?.toNetworkInfo()
                    ?: AdUnitNetworkInfo(context.adUnit.networkType)
            }
            return event
        }

        @JvmStatic
        fun applyShowTiming(
            event: QueuedEvent,
            fallbackController: ShowFallbackController,
            latency: Long,
            age: Long
        ) {
            // Because applyShowParams runs first, every event timed here also gets request and
            // network info.
            applyShowParams(event, fallbackController).params.apply {
                put("age", age)
                put("latency", latency)
            }
        }

        @JvmStatic
        fun applyShowInfo(
            event: QueuedEvent,
            fallbackController: ShowFallbackController
        ) {
            // The waterfall context's fetchState is passed as the fallback event, and only
            // AUCTION_AGENT winners use it.
            applyFallbackInfo(
                event,
                fallbackController.winnerSource,
                (fallbackController.placementRequestResult as WaterfallRequestContext).fetchState
            )
        }

        fun applyFallbackInfo(
            event: QueuedEvent,
            source: AnalyticsEventName,
            fallbackRequest: FallbackEvent?,
        ): QueuedEvent {
            // Example: an AUCTION_AGENT winner whose fetchState has fallback false writes false
            // with its name and reason, and a null fetchState writes nothing. An AUTOREQ_AGENT
            // winner writes true, the agent's eventName and show_failure whatever fallbackRequest
            // holds. Any other source leaves params untouched.
            when (source) {
                AnalyticsEventName.AUCTION_AGENT -> {
                    fallbackRequest?.apply {
                        event.params.apply {
                            put("fallback", fallback)
                            put("fallback_name", fallbackName)
                            put("fallback_reason", fallbackReason?.reasonString)
                        }
                    }
                }

                AnalyticsEventName.AUTOREQ_AGENT, AnalyticsEventName.AVAILABILITY_AGENT -> {
                    event.params.apply {
                        put("fallback", true)
                        put("fallback_name", source.eventName)
                        put("fallback_reason", "show_failure")
                    }
                }

                else -> {}
            }
            return event
        }

        fun NetworkModel?.toNetworkInfo(): NetworkModelInfo {
            // A null receiver yields the default ad unit's type and name, with an empty instance
            // id and a null position and network id.
            if (this == null) {
                val defaultValue = AdUnitConfig.DEFAULT
                return NetworkModelInfo(
                    defaultValue.networkType,
                    defaultValue.networkName,
                    "",
                    null,
                    null
                )
            }
            // Position 0 is reported as null except for NON_TRADITIONAL networks, and a networkId
            // of -1 becomes null below.
            val position = positionIfNotNaSNoFill()

            return NetworkModelInfo(
                networkType,
                name,
                instanceId,
                position,
                networkId.takeUnless { it == -1 },
            )
        }

        @JvmStatic
        fun NetworkModel?.toNetworkInfoWithMessage(message: String?): NetworkModelInfoWithMessage {
            // Uses the same mapping as toNetworkInfo plus a message, which is kept even for a null
            // model.
            if (this == null) {
                val defaultValue = AdUnitConfig.DEFAULT
                return NetworkModelInfoWithMessage(
                    defaultValue.networkType,
                    defaultValue.networkName,
                    "",
                    null,
                    null,
                    message
                )
            }

            val checkNetworkId = networkId.takeUnless { it == -1 }
            val position = positionIfNotNaSNoFill()

            return NetworkModelInfoWithMessage(
                networkType, name, instanceId, position, checkNetworkId, message
            )
        }

        /**
         * Example: position 0 with a type other than NON_TRADITIONAL gives null, a NON_TRADITIONAL
         * network at 0 gives 0, and position 2 gives 2 for any type.
         */
        fun NetworkModel.positionIfNotNaSNoFill() =
            when {
                position == 0 && type != NetworkType.NON_TRADITIONAL -> null
                else -> position
            }

        @JvmStatic
        fun buildRequestInfo(mediationRequest: MediationRequest): MediationRequestInfo {
            // Banner size and refresh mode are null whenever the request has no
            // internalBannerOptions.
            return MediationRequestInfo(
                mediationRequest.requestId,
                mediationRequest.mediationSessionId,
                AdTypeMapper.toCode(mediationRequest.adType),
                mediationRequest.placementId,
                mediationRequest.internalBannerOptions?.bannerSize,
                mediationRequest.internalBannerOptions?.refreshMode
            )
        }

        fun extractEcpm(networkResult: NetworkResult?): Double? {
            // A null result and a price of exactly 0.0 both give null, while any other price, such
            // as 1.25, passes through unchanged.
            return networkResult?.pricingValue.takeUnless { it == 0.0 }
        }
    }
}
