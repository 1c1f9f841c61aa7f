/*
 * Turns mediation lifecycle callbacks (SDK and adapter start, auctions, waterfall fetches, bidding
 * tokens, banner refresh and visibility, shows, clicks and loss notifications) into analytics
 * events and sends them through sendEventBlocking with the injected AnalyticsEventGate. Every
 * event starts as eventFactory.create with one SdkEventCode. Placement-scoped events then go
 * through withAutoRequesting or buildPlacementEvent, after which their request, network, session
 * and privacy sections and their customParams map are filled. The companion holds the shared
 * mappers that turn MediationRequest, NetworkModel and FallbackInfo into those sections, plus
 * chainable extension helpers for show and fallback data. Mediation start is the one path that
 * waits: its event is sent only after the adapter status repository reports ready.
 */
package com.fyber.fairbid

import android.text.TextUtils
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Implements AnalyticsReporter with one event per callback and keeps no mutable state of its own;
 * every constructor dependency is a read-only val. Callers compute most timing values (latency,
 * age, timeouts) and pass them in. clockHelper is read here only for mediation start latency,
 * auction error latency and loss notification age. Two kinds of privacy data appear:
 * privacyParamsFactory.create() is called fresh for each event that carries privacy params, and
 * the user id is added only to show-success and banner-cropped events.
 */
class WaterfallAnalyticsReporter(
    private val eventFactory: AnalyticsEvent.AnalyticsEventFactory,
    private val privacyParamsFactory: MapParams.PrivacyParamsFactory,
    private val ioExecutorService: ScheduledThreadPoolExecutor,
    private val clockHelper: Utils.ClockHelper,
    private val screenUtils: ScreenUtils,
    private val user: IUser,
    private val blockingEventSender: AnalyticsEventGate,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val fullscreenAdCloseTimestampTracker: ClockHelperCache,
    private val autoRequestController: Lazy<AutoRequestController>,
    private val sdkStartReporter: SdkStartEventReporter
) : AnalyticsReporter {

    /**
     * Returns m.copy() with the auto_requesting_enabled key added for placement i. The starting
     * state is the autoRequestingEnabled TriState of the placement's default ad unit.
     * autoRequestController is a Kotlin Lazy, so the controller is created on the first call that
     * reaches this line and reused afterwards. The result must be taken from the return value,
     * since the key is written on the copy and not on m.
     */
    fun withAutoRequesting(
        m: AnalyticsEvent,
        type: Constants.AdType,
        i: Int
    ): AnalyticsEvent {
        val controller = autoRequestController.value
        var triState = controller.placementRetriever(i).defaultAdUnit.autoRequestingEnabled
        // Banners keep the default ad unit's setting; other formats fall back to the
        // per-placement value and report nothing when it matches the global setting
        if (type != Constants.AdType.BANNER) {
            // The ad unit's own boolean takes precedence. When it has none, the per-placement map
            // entry for i is used, and a missing entry leaves effective null. Worked case: ad unit
            // undefined, map false, global true gives effective false, which differs from the
            // global value and is kept.
            var effective: Boolean? = triState.booleanValue ?: controller.enablePlacementMap.get(i)
            // Worked case for the clearing step: ad unit undefined, map true, global true makes
            // effective equal to the global value, so it becomes null. A null effective value
            // compared with a non-null global value stays null.
            if (effective == controller.enableGlobal.get()) {
                effective = null
            }
            // Converts the nullable result back into a TriState, so the banner and non-banner
            // paths both feed the same write below.
            triState = when (effective) {
                true -> TriState.TRUE
                false -> TriState.FALSE
                null -> TriState.UNDEFINED
            }
        }
        // The key is written only when the final state's booleanValue is non-null. For non-banner
        // placements, a cleared value has already been mapped to UNDEFINED before this check. For
        // banners the default ad unit's TriState is used unchanged.
        return m.copy().apply {
            triState.booleanValue?.let { customParams["auto_requesting_enabled"] = it }
        }
    }

    /**
     * Sends the MEDIATION_START event with the cached flag and the startup latency. Adapter status
     * is attached only when there are adapters to aggregate.
     */
    fun reportMediationStart(adapters: List<NetworkAdapter>?, cachedSettings: Boolean) {
        // Latency is measured from the tracking start stamp to now. For example, a start stamp of
        // 10000 and a current time of 10750 give 750.
        val startupLatency = clockHelper.currentTimeMillis - trackingIDsUtils.startStamp.value
        val sdkStartEvent =
            eventFactory.create(SdkEventCode.MEDIATION_START)
                .apply {
                    customParams["cached"] = cachedSettings
                    customParams["latency"] = startupLatency
                }

        // A null or empty adapter list has nothing to aggregate, so the event is sent at once on
        // the calling thread.
        if (adapters.isNullOrEmpty()) {
            sendEventBlocking(blockingEventSender, sdkStartEvent, "event", sdkStartEvent, false)
        } else {
            val adapterStatusRepository = DeviceInfo.adapterStatusRepository
            // With adapters present, sending is deferred until the repository's ready future
            // completes, and the listener runs on ioExecutorService. The same sdkStartEvent
            // instance is captured here; sendAdapterStatusEvent fills its adapterStatus just
            // before sending.
            adapterStatusRepository.ready.addListener(
                { sendAdapterStatusEvent(sdkStartEvent, adapters, adapterStatusRepository, this) },
                ioExecutorService
            )
        }
    }

    /**
     * Adapter start events carry only the network name and no request, placement or privacy data.
     * The failure reason contributes only its error message.
     */
    override fun onAdapterStartFailure(networkName: String, reason: StartFailureReason) {
        val m = eventFactory.create(SdkEventCode.ADAPTER_START_FAILURE)
            .apply {
                customParams["error_message"] = reason.errorMessage
                networkInfo = NetworkNameParams(networkName)
            }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * timeout is reported as given under start_timeout; no clock is read here.
     */
    override fun onAdapterStartTimeout(networkName: String, timeout: Long) {
        val m = eventFactory.create(SdkEventCode.ADAPTER_START_TIMEOUT)
            .apply {
                networkInfo = NetworkNameParams(networkName)
                customParams["start_timeout"] = timeout
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Same shape as the failure and timeout events, with no custom params added.
     */
    override fun onAdapterStartSuccess(networkName: String) {
        val m = eventFactory.create(SdkEventCode.ADAPTER_START_SUCCESS)
            .apply {
                networkInfo = NetworkNameParams(networkName)
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Reports the result of an auction request for a placement. It is tagged through
     * withAutoRequesting with the placement's ad type and id, then gets the request, network and
     * privacy sections plus latency, fast-first-request, fallback, ecpm, one_dtid and floor_price
     * values.
     */
    override fun onAuctionRequestResult(
        mediationRequest: MediationRequest,
        latency: Long,
        placement: Placement,
        waterfallAuditResult: WaterfallAuditResult,
        isFallback: Boolean,
        is1DMP: Boolean,
        floorPrice: Float?
    ) {
        // When the audit has a network result, that result's network model describes the network.
        // Otherwise only the audited ad unit id is set, and the four remaining NetworkInfo fields
        // are null.
        val networkWithRequest: NetworkInfo =
            waterfallAuditResult.networkResult?.let { toNetworkInfo(it.networkModel) }
                ?: NetworkInfo(waterfallAuditResult.adUnit.id, null, null, null, null)
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_REQUEST),
                placement.adType,
                placement.id
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = networkWithRequest
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["fast_first_request"] = mediationRequest.isFastFirstRequest
                    customParams["fallback"] = isFallback
                    // ecpm is null when the audit has no network result. The raw pricing value is
                    // used here, so a price of 0.0 is reported as 0.0, unlike the getEcpm path
                    // used by show events.
                    customParams["ecpm"] = waterfallAuditResult.networkResult?.getPricingValue()
                    customParams["one_dtid"] = is1DMP
                    // Non-positive or missing floors are reported as null: 0f and -1f become null,
                    // while 0.5f stays 0.5f.
                    customParams["floor_price"] = floorPrice?.takeIf { it > 0f }
                }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Auction response events built from a MediationRequest go through buildPlacementEvent with
     * the request's ad type instead of withAutoRequesting. They identify the network only by the
     * ad unit id.
     */
    override fun onAuctionResponseSuccess(
        mediationRequest: MediationRequest,
        adUnitModel: AdUnitModel,
        latency: Long,
        statusCode: Int,
        isFallback: Boolean
    ) {
        // The freshly created event is the one handed to buildPlacementEvent, and the fields below
        // are set on the event that call returns.
        val eventWithSdkStart = eventFactory.create(SdkEventCode.AUCTION_RESPONSE_SUCCESS)

        val m = buildPlacementEvent(
            mediationRequest.adType,
            "mediationRequest.adType",
            mediationRequest,
            this,
            eventWithSdkStart,
            mediationRequest.adType
        )
            .apply {
                requestInfo = toRequestInfo(mediationRequest)
                networkInfo = AdUnitParams(adUnitModel.id)
                privacyParams = privacyParamsFactory.create()
                customParams["latency"] = latency
                customParams["status_code"] = statusCode
                customParams["fallback"] = isFallback
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * auctionTimeoutMillis is the configured limit and latency is the time measured by the caller;
     * both are reported so the two can be compared.
     */
    override fun onAuctionRequestTimeout(
        mediationRequest: MediationRequest,
        adUnitModel: AdUnitModel,
        latency: Long,
        auctionTimeoutMillis: Int,
        isFallback: Boolean
    ) {
        val eventWithSdkStart = eventFactory.create(SdkEventCode.AUCTION_REQUEST_TIMEOUT)
        val m = buildPlacementEvent(
            mediationRequest.adType,
            "mediationRequest.adType",
            mediationRequest,
            this,
            eventWithSdkStart,
            mediationRequest.adType
        )
            .apply {
                requestInfo = toRequestInfo(mediationRequest)
                networkInfo = AdUnitParams(adUnitModel.id)
                privacyParams = privacyParamsFactory.create()
                customParams["auction_request_timeout"] = auctionTimeoutMillis
                customParams["latency"] = latency
                customParams["fallback"] = isFallback
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Unlike the request-built auction events, this one and the invalid, no-fill and TMN-fill
     * responses are tagged by placement through withAutoRequesting.
     */
    override fun onAuctionResponseError(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        latencyMillis: Long,
        statusCode: Int,
        errorMessage: String,
        isFallback: Boolean
    ) {

        // latencyMillis is subtracted from the current time, so here it works as a start
        // timestamp. For example, a current time of 5400 and latencyMillis of 5000 give a reported
        // latency of 400.
        val latency = clockHelper.currentTimeMillis - latencyMillis
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_RESPONSE_ERROR),
                placement.adType,
                placement.id
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = AdUnitParams(adUnitModel.id)
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["status_code"] = statusCode
                    customParams["error_message"] = errorMessage
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Carries only the request, ad unit and privacy sections. Its only custom param is the
     * auto-requesting flag, and that is added only when it applies.
     */
    override fun onAuctionInvalidResponse(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_INVALID_RESPONSE_ERROR),
                placement.adType,
                placement.id
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = AdUnitParams(adUnitModel.id)
                    privacyParams = privacyParamsFactory.create()
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Built straight from the factory, without auto-requesting tagging or buildPlacementEvent. The
     * cache fill result supplies the three fallback keys.
     */
    fun onAuctionFallback(
        networkModel: NetworkModel?,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackFilledSource: PlacementRequestResult.CacheFillResult
    ) {
        val m =
            eventFactory.create(SdkEventCode.AUCTION_FALLBACK)
                .apply {
                    // A known network model takes precedence over the ad unit id for the network
                    // section.
                    networkInfo = if (networkModel != null) toNetworkInfo(networkModel) else AdUnitParams(
                        adUnitModel.id
                    )
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    // ecpm is the model's pBid as is, or null when no model is given.
                    customParams["ecpm"] = networkModel?.pBid
                    customParams["fallback"] = fallbackFilledSource.isFallback
                    customParams["fallback_name"] = fallbackFilledSource.fallbackName
                    // fallback_reason is null when the fill result has no reason; otherwise it is
                    // the reason's description text.
                    customParams["fallback_reason"] = fallbackFilledSource.fallbackReason?.description
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The fallback flag comes from the caller and not from a cache fill result, so no fallback
     * name or reason is sent with a no-fill.
     */
    override fun onAuctionNoFill(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        isFallback: Boolean
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_NO_FILL),
                placement.adType,
                placement.id
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = AdUnitParams(adUnitModel.id)
                    privacyParams = privacyParamsFactory.create()
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Same sections as the invalid-response event under its own event code, with no custom params
     * of its own.
     */
    override fun onTmnFillResponse(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_TMN_FILL_RESPONSE),
                placement.adType,
                placement.id
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = AdUnitParams(adUnitModel.id)
                    privacyParams = privacyParamsFactory.create()
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * currentRefreshInterval comes from the caller and may be null. The other refresh events read
     * bannerRefreshInterval from the request instead.
     */
    override fun onBannerRefreshTrigger(
        mediationRequest: MediationRequest,
        currentRefreshInterval: Int?
    ) {
        // Banner refresh and visibility events carry no privacy params, unlike the auction, load
        // and fetch events.
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_REFRESH_TRIGGER),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    customParams["refresh_interval"] = currentRefreshInterval
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Reports a refresh that produced no fill. Only the request section and the request's current
     * refresh interval are sent.
     */
    override fun onBannerRefreshNoFill(mediationRequest: MediationRequest) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_REFRESH_NO_FILL),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    customParams["refresh_interval"] = mediationRequest.bannerRefreshInterval
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Same content as the no-fill refresh event. Only the event code tells an ongoing request
     * apart.
     */
    override fun onBannerRefreshOngoingRequest(mediationRequest: MediationRequest) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_REFRESH_ONGOING_REQUEST),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    customParams["refresh_interval"] = mediationRequest.bannerRefreshInterval
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * When no controller is passed, toNetworkInfo(null) fills in the default ad unit's id and
     * name, and toSessionInfo(null) yields a SessionInfo of nulls. Both sections are therefore
     * present even without a controller.
     */
    override fun onBannerApiCannotRefresh(
        mediationRequest: MediationRequest,
        placementController: PlacementShowController?
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_API_CANNOT_REFRESH),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = toNetworkInfo(placementController?.getFallbackNetworkModel())
                    sessionInfo = toSessionInfo(placementController?.fallbackInfo)
                    customParams["refresh_interval"] = mediationRequest.bannerRefreshInterval
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onBannerRefreshFailedNotVisible(
        mediationRequest: MediationRequest,
        placementController: PlacementShowController?
    ) {
        // Built straight from the factory and skips buildPlacementEvent, although its sections
        // match onBannerApiCannotRefresh.
        val m =
            eventFactory.create(SdkEventCode.BANNER_REFRESH_FAILED_NOT_VISIBLE)
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = toNetworkInfo(placementController?.getFallbackNetworkModel())
                    sessionInfo = toSessionInfo(placementController?.fallbackInfo)
                    customParams["refresh_interval"] = mediationRequest.bannerRefreshInterval
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Besides the interval, reports the request's bannerRefreshLimit under refresh_no_fill_limit.
     */
    override fun onBannerRefreshStopped(mediationRequest: MediationRequest) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_REFRESH_STOPPED),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    customParams["refresh_interval"] = mediationRequest.bannerRefreshInterval
                    customParams["refresh_no_fill_limit"] = mediationRequest.bannerRefreshLimit
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * A null networkModel falls back to the default ad unit info through toNetworkInfo. The UI
     * error text is reported next to the refresh interval.
     */
    override fun onBannerRefreshUiError(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel?,
        errorMessage: String
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_REFRESH_UI_ERROR),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = toNetworkInfo(networkModel)
                    customParams["refresh_interval"] = mediationRequest.bannerRefreshInterval
                    customParams["error_message"] = errorMessage
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Skips buildPlacementEvent and builds from the factory event directly.
     */
    override fun onBannerDestroy(
        mediationRequest: MediationRequest,
        placementController: PlacementShowController?
    ) {
        val m =
            eventFactory.create(SdkEventCode.BANNER_DESTROY)
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    // Safe-call chains mean that a missing controller or fallback model sets
                    // networkInfo and sessionInfo to null. The hide and unhide events instead fill
                    // in the default ad unit and an all-null SessionInfo.
                    networkInfo = placementController?.getFallbackNetworkModel()?.let { toNetworkInfo(it) }
                    sessionInfo = placementController?.fallbackInfo?.let { toSessionInfo(it) }
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Hide and unhide use the non-null mappers, so both sections are always set, falling back to
     * default values when the controller is null.
     */
    override fun onBannerHide(
        mediationRequest: MediationRequest,
        placementController: PlacementShowController?
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_HIDE),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = toNetworkInfo(placementController?.getFallbackNetworkModel())
                    sessionInfo = toSessionInfo(placementController?.fallbackInfo)
                }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onBannerUnhide(
        mediationRequest: MediationRequest,
        placementController: PlacementShowController?
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BANNER_UNHIDE),
                mediationRequest.adType
            )
                .apply {
                    requestInfo = toRequestInfo(mediationRequest)
                    networkInfo = toNetworkInfo(placementController?.getFallbackNetworkModel())
                    sessionInfo = toSessionInfo(placementController?.fallbackInfo)
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Reports whether a placement had an ad available when checked. The request section is built
     * from the ids passed in, because no MediationRequest is available here.
     */
    fun reportAvailabilityCheck(
        placementId: Int,
        adType: Constants.AdType,
        isAvailable: Boolean,
        fallbackFilledSource: PlacementRequestResult.CacheFillResult?,
        requestId: String?,
        mediationSessionId: String?,
        networkModel: NetworkModel?
    ) {
        val m = withAutoRequesting(eventFactory.create(SdkEventCode.AVAILABILITY_CHECK), adType, placementId)
            .apply {
                // Built from loose ids, so the banner size and refresh mode that toRequestInfo
                // would add are not passed.
                requestInfo = AdRequestOptions(requestId, mediationSessionId, adType.toCode(), placementId)
                // Network info is set only when a model is known; otherwise whatever the factory
                // event already holds is kept.
                networkModel?.let { networkInfo = toNetworkInfo(it) }

                // A null fill result counts as NOT_FROM_FALLBACK, so the three fallback keys are
                // written on every availability check.
                val fallbackFilledSource1 =
                    fallbackFilledSource ?: PlacementRequestResult.CacheFillResult.NOT_FROM_FALLBACK
                customParams["fallback"] = fallbackFilledSource1.isFallback
                customParams["fallback_name"] = fallbackFilledSource1.fallbackName
                customParams["fallback_reason"] = fallbackFilledSource1.fallbackReason?.description

                customParams["available"] = isAvailable
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The chain runs in this order: the auto-requesting copy first; then addAgeAndLatency, which
     * also sets request and network info from the show; then applyFallback, which picks fallback
     * keys by show source; and last the show-specific fields.
     */
    override fun onShowSuccess(
        placementShow: PlacementShowController,
        latency: Long,
        age: Long
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.SHOW_SUCCESS),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .addAgeAndLatency(placementShow, latency, age)
                .applyFallback(
                    placementShow.showSource,
                    placementShow.placementRequestResult.getCacheFillResult()
                )
                .apply {
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                    // getEcpm maps a zero price to null, so a show without pricing and a
                    // zero-priced show both report a null ecpm.
                    customParams["ecpm"] = getEcpm(placementShow.networkResult)
                    customParams["user_id"] = user.getUserId()
                    // Custom parameters from the show options are attached only when the map is
                    // present and non-empty. An empty map leaves customParamsHolder untouched.
                    placementShow.showOptions
                        ?.customParameters
                        ?.takeUnless { it.isEmpty() }
                        ?.let { customParamsHolder = CustomParamsHolder(it) }
                }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Unlike onShowSuccess, this event has no fallback keys, ecpm, user id or custom parameters.
     * It carries only age, latency, request, network and session info.
     */
    override fun onBillableShowSuccess(
        placementShow: PlacementShowController,
        latency: Long,
        age: Long
    ) {
        val events =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.BILLABLE_SHOW_SUCCESS),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .addAgeAndLatency(placementShow, latency, age)
                .apply {
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                }

        sendEventBlocking(blockingEventSender, events, "event", events, false)
    }

    /**
     * The message is written even when it is null, so the key is present with a null value.
     */
    override fun onShowFailError(
        placementShow: PlacementShowController,
        latency: Long,
        age: Long,
        errorMessage: String?
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.SHOW_FAIL_ERROR),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .addAgeAndLatency(placementShow, latency, age)
                .applyFallback(
                    placementShow.showSource,
                    placementShow.placementRequestResult.getCacheFillResult()
                )
                .apply {
                    customParams["error_message"] = errorMessage
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onShowFailTimeout(
        placementShow: PlacementShowController,
        latency: Long,
        age: Long,
        displayTimeout: Long,
        errorMessage: String?
    ) {
        // Same chain as the other show events, with the display timeout added.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.SHOW_FAIL_TIMEOUT),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .addAgeAndLatency(placementShow, latency, age)
                .applyFallback(
                    placementShow.showSource,
                    placementShow.placementRequestResult.getCacheFillResult()
                )
                .apply {
                    customParams["display_timeout"] = displayTimeout
                    // Here a null message is skipped, so the key is absent instead of null.
                    errorMessage?.run { customParams["error_message"] = this }
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The close timeout is reported next to the same age, latency and fallback data as the show
     * events.
     */
    override fun onCloseTimeout(
        placementShow: PlacementShowController,
        latency: Long,
        age: Long,
        closeTimeout: Long
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.CLOSE_TIMEOUT),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .addAgeAndLatency(placementShow, latency, age)
                .applyFallback(
                    placementShow.showSource,
                    placementShow.placementRequestResult.getCacheFillResult()
                )
                .apply {
                    customParams["close_timeout"] = closeTimeout
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Click, close and completion events use applyPlacementShow directly, so they carry latency
     * but no age and no fallback keys.
     */
    override fun onAdClick(placementShow: PlacementShowController, latency: Long) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AD_CLICK),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .applyPlacementShow(placementShow)
                .apply {
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                    customParams["latency"] = latency
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onAdClose(placementShow: PlacementShowController, latency: Long) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AD_CLOSE),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .applyPlacementShow(placementShow)
                .apply {
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                    customParams["latency"] = latency
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onAdCompletion(placementShow: PlacementShowController, latency: Long) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AD_COMPLETION),
                placementShow.placementRequestResult.getAdType(),
                placementShow.placementRequestResult.getPlacementId()
            )
                .applyPlacementShow(placementShow)
                .apply {
                    sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                    customParams["latency"] = latency
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Passes null as the network model, so the network section is the ad unit id. The session
     * section comes from the fallbackInfo headers, or is all null when fallbackInfo is null.
     */
    override fun onAuctionPmnResponseFailure(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        errorMessage: String
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_PMN_RESPONSE_FAILURE),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(null, adUnitModel, mediationRequest, fallbackInfo)
                .apply {
                    customParams["error_message"] = errorMessage
                    privacyParams = privacyParamsFactory.create()
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * PMN load events identify the network through the given model. The FMP events below pass null
     * and fall back to the ad unit id.
     */
    override fun onPmnLoadRequest(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.PMN_LOAD_REQUEST),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    networkModel,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onPmnLoadSuccess(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        latency: Long
    ) {
        // Reports latency for a PMN load that succeeded within its timeout window.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.PMN_LOAD_SUCCESS),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    networkModel,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onPmnLoadError(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        errorMessage: String,
        latency: Long
    ) {
        // Reports both the latency and the error text of a failed PMN load.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.PMN_LOAD_ERROR),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    networkModel,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["error_message"] = errorMessage
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onPmnLoadTimeout(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        latency: Long,
        pmnTimeout: Int
    ) {
        // The configured PMN timeout is reported under pmn_timeout next to the measured latency.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.PMN_LOAD_TIMEOUT),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    networkModel,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["pmn_timeout"] = pmnTimeout
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onPmnLateLoadSuccess(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        latency: Long
    ) {
        // Same sections as a PMN load success but under the late-load event code, for results that
        // arrived after the timeout path.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.PMN_LATE_LOAD_SUCCESS),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    networkModel,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onPmnLateLoadError(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        errorMessage: String,
        latency: Long
    ) {
        // Late-load failures carry the same latency and error fields as PMN_LOAD_ERROR.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.PMN_LATE_LOAD_ERROR),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    networkModel,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["error_message"] = errorMessage
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * FMP events have no network model argument, so each one passes null and reports the ad unit
     * id as the network. The caller's isFallback flag is added to every FMP event.
     */
    override fun onAuctionFmpResponseFailure(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        errorMessage: String,
        isFallback: Boolean
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_FMP_RESPONSE_FAILURE),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["error_message"] = errorMessage
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onFmpLoadRequest(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        isFallback: Boolean
    ) {
        // A load request has no outcome yet, so only privacy params and the fallback flag are
        // added.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.FMP_LOAD_REQUEST),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onFmpLoadSuccess(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        latency: Long,
        isFallback: Boolean
    ) {
        // Reports the measured latency of a successful FMP load.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.FMP_LOAD_SUCCESS),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onFmpLoadError(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        errorMessage: String,
        latency: Long,
        isFallback: Boolean
    ) {
        // Carries both the latency and the error text of the failed FMP load.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.FMP_LOAD_ERROR),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["error_message"] = errorMessage
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onFmpLoadTimeout(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        latency: Long,
        fmpTimeout: Int,
        isFallback: Boolean
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.FMP_LOAD_TIMEOUT),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    // The FMP timeout is reported under exchange_timeout and not under an
                    // fmp-specific key.
                    customParams["exchange_timeout"] = fmpTimeout
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onFmpLateLoadSuccess(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        latency: Long,
        isFallback: Boolean
    ) {
        // Late FMP success reuses the success fields under its own event code.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.FMP_LATE_LOAD_SUCCESS),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onFmpLateLoadError(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fallbackInfo: FallbackInfo?,
        errorMessage: String,
        latency: Long,
        isFallback: Boolean
    ) {
        // Late FMP failure carries the same latency and error fields as FMP_LOAD_ERROR.
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.FMP_LATE_LOAD_ERROR),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fallbackInfo
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["error_message"] = errorMessage
                    customParams["fallback"] = isFallback
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Network fetch events take network info from the model, request info from the request, fresh
     * privacy params, and the model's getTmnTimeout value.
     */
    override fun onTpnFetchFill(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        isCached: Boolean,
        age: Long
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.TPN_FETCH_FILL),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["cached"] = isCached
                    customParams["age"] = age
                    // ecpm is the model's pBid as is, so 0.0 is reported as 0.0 here.
                    customParams["ecpm"] = networkModel.pBid
                    customParams["tmn_timeout"] = networkModel.getTmnTimeout()
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onTpnFetchNoFill(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        isCached: Boolean,
        age: Long,
        errorMessage: String?
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.TPN_FETCH_NOFILL),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["cached"] = isCached
                    customParams["age"] = age
                    customParams["tmn_timeout"] = networkModel.getTmnTimeout()
                    // TextUtils.isEmpty returns true for null and zero-length text, so an empty
                    // message leaves the key out. The explicit null check also lets the compiler
                    // treat errorMessage as non-null for the assignment.
                    if (errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
                        customParams["error_message"] = errorMessage
                    }
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Timeout fetch events carry no age, only latency, the TMN timeout and the cached flag.
     */
    override fun onTpnFetchTimeout(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        isCached: Boolean
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.TPN_FETCH_TIMEOUT),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["tmn_timeout"] = networkModel.getTmnTimeout()
                    customParams["cached"] = isCached
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Only the start failure's error message is added; there is no latency or cache data.
     */
    override fun onTpnFetchAdapterNotStarted(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        reason: StartFailureReason
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.TPN_FETCH_ADAPTER_NOT_STARTED),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["error_message"] = reason.errorMessage
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The caller supplies the error text for an ad type the network does not support.
     */
    override fun onTpnFetchUnsupportedAdType(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        errorMessage: String
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.TPN_FETCH_UNSUPPORTED_AD_TYPE),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["error_message"] = errorMessage
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Same shape as the unsupported-ad-type event, with the caller's skip reason as the error
     * message.
     */
    override fun onTpnFetchSkipped(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        errorMessage: String
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.TPN_FETCH_SKIPPED),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["error_message"] = errorMessage
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Token retrieval events add the measured latency and whether retrieval ran asynchronously.
     */
    override fun onBiddingTokenRetrievalSuccess(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        isAsync: Boolean
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BIDDING_TOKEN_RETRIEVAL_SUCCESS),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["async"] = isAsync
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The failure event has the same fields as the success event; only the event code differs.
     */
    override fun onBiddingTokenRetrievalFailure(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        isAsync: Boolean
    ) {
        val m =
            buildPlacementEvent(
                mediationRequest.adType,
                "mediationRequest.adType",
                mediationRequest,
                this,
                eventFactory.create(SdkEventCode.BIDDING_TOKEN_RETRIEVAL_FAILURE),
                mediationRequest.adType
            )
                .apply {
                    networkInfo = toNetworkInfo(networkModel)
                    requestInfo = toRequestInfo(mediationRequest)
                    privacyParams = privacyParamsFactory.create()
                    customParams["latency"] = latency
                    customParams["async"] = isAsync
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Reports a loss notification for a placement request result. Age is computed here from the
     * result's own timestamp, not passed in by the caller.
     */
    fun reportLossNotification(
        placementRequestResult: PlacementRequestResult,
        lossNotificationReason: LossNotificationReason
    ) {
        val now = clockHelper.currentTimeMillis
        val timestampMillis = placementRequestResult.getTimestamp()
        val networkResult = placementRequestResult.getNetworkResult()

        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.LOSS_NOTIFICATION),
                placementRequestResult.getAdType(),
                placementRequestResult.getPlacementId()
            )
                .apply {
                    // Request and session info both come from the result itself, so no show
                    // controller is needed.
                    requestInfo = toRequestInfo(placementRequestResult.getMediationRequest())
                    sessionInfo = toSessionInfo(placementRequestResult.getFallbackInfo())
                    // The reason object itself goes into customParams, not its string form.
                    customParams["loss_notification"] = lossNotificationReason
                    // Age is the current clock minus the result's timestamp. For example, a
                    // timestamp of 1000 and a current time of 31000 give an age of 30000.
                    customParams["age"] = now - timestampMillis
                    customParams["ecpm"] = getEcpm(networkResult)
                    // Uses the winning network's model when there is a network result, otherwise
                    // the result's ad unit id.
                    networkInfo = if (networkResult != null) {
                        toNetworkInfo(networkResult.networkModel)
                    } else {
                        AdUnitParams(placementRequestResult.getAdUnitId())
                    }
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Not passed through withAutoRequesting or buildPlacementEvent. Request, network and session
     * info all come from the show controller and its request result.
     */
    fun reportSnoopyMissingMetadata(
        placementShow: PlacementShowController,
        reason: MissingMetadataException.MissingMetadataReason,
    ) {
        val m = eventFactory.create(SdkEventCode.SNOOPY_MISSING_METADATA)
            .apply {
                requestInfo = toRequestInfo(placementShow.placementRequestResult.getMediationRequest())
                networkInfo = toNetworkInfo(placementShow.getFallbackNetworkModel())
                sessionInfo = toSessionInfo(placementShow.fallbackInfo)
                // triggered_by is the fixed text "impression" on every event of this kind, and the
                // reason is sent in its string form.
                customParams["triggered_by"] = "impression"
                customParams["reason"] = reason.toString()
            }

        sendEventBlocking(blockingEventSender, m, "event", m, false)

    }

    /**
     * The int argument is reported as refresh_interval.
     */
    override fun onBannerRefreshFailedWrongMode(i: Int, request: MediationRequest) {
        val m =
            buildPlacementEvent(
                request.adType,
                "mediationRequest.adType",
                request,
                this,
                eventFactory.create(SdkEventCode.BANNER_REFRESH_FAILED_WRONG_MODE),
                request.adType
            )
                .apply {
                    requestInfo = toRequestInfo(request)
                    customParams["refresh_interval"] = i
                }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Reports a cropped banner with the same network, session, ecpm, user and fallback data as a
     * shown ad. The view size is sent as text under error_message.
     */
    override fun onBannerCropped(
        viewSize: Int,
        request: MediationRequest,
        result: PlacementRequestResult
    ) {
        val m = buildPlacementEvent(
            request.adType,
            "mediationRequest.adType",
            request,
            this,
            eventFactory.create(SdkEventCode.BANNER_CROPPED),
            request.adType
        )
            .apply {
                requestInfo = toRequestInfo(request)
                val networkResult = result.getNetworkResult()
                // A null network result leads toNetworkInfo to fill in the default ad unit, and
                // getEcpm returns null below.
                networkInfo = toNetworkInfo(networkResult?.networkModel)
                sessionInfo = toSessionInfo(result.getFallbackInfo())

                customParams["ecpm"] = getEcpm(networkResult)
                customParams["user_id"] = user.getUserId()
                // A null cache fill result gives fallback false with a null name and a null
                // reason.
                result.getCacheFillResult().let {
                    customParams["fallback"] = it?.isFallback ?: false
                    customParams["fallback_name"] = it?.fallbackName
                    customParams["fallback_reason"] = it?.fallbackReason?.description
                }
                customParams["error_message"] = viewSize.toString()
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The placement id is placed in the ad-unit slot of the network section through AdUnitParams.
     * The audit-skipped event below does the same.
     */
    override fun onWaterfallAuditStarted(placementId: Int, request: MediationRequest) {
        val m = buildPlacementEvent(
            request.adType,
            "mediationRequest.adType",
            request,
            this,
            eventFactory.create(SdkEventCode.WATERFALL_AUDIT_STARTED),
            request.adType
        )
            .apply {
                requestInfo = toRequestInfo(request)
                networkInfo = AdUnitParams(placementId)
                privacyParams = privacyParamsFactory.create()
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    override fun onWaterfallAuditSkipped(placementId: Int, request: MediationRequest) {
        val m = buildPlacementEvent(
            request.adType,
            "mediationRequest.adType",
            request,
            this,
            eventFactory.create(SdkEventCode.WATERFALL_AUDIT_SKIPPED),
            request.adType
        )
            .apply {
                requestInfo = toRequestInfo(request)
                networkInfo = AdUnitParams(placementId)
                privacyParams = privacyParamsFactory.create()
            }
        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * Reports an attempt before any outcome, so only the three sections are set and no custom
     * params.
     */
    override fun onTpnFetchAttempt(networkModel: NetworkModel, mediationRequest: MediationRequest) {
        val m = buildPlacementEvent(
            mediationRequest.adType,
            "mediationRequest.adType",
            mediationRequest,
            this,
            eventFactory.create(SdkEventCode.TPN_FETCH_ATTEMPT),
            mediationRequest.adType
        )
            .apply {
                networkInfo = toNetworkInfo(networkModel)
                requestInfo = toRequestInfo(mediationRequest)
                privacyParams = privacyParamsFactory.create()
            }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * A capped fetch carries the same sections as an attempt, under its own event code.
     */
    override fun onTpnFetchCapped(networkModel: NetworkModel, mediationRequest: MediationRequest) {
        val m = buildPlacementEvent(
            mediationRequest.adType,
            "mediationRequest.adType",
            mediationRequest,
            this,
            eventFactory.create(SdkEventCode.TPN_FETCH_CAPPED),
            mediationRequest.adType
        )
            .apply {
                networkInfo = toNetworkInfo(networkModel)
                requestInfo = toRequestInfo(mediationRequest)
                privacyParams = privacyParamsFactory.create()
            }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * auctionResultData is passed where withNetworkAndRequest expects a FallbackInfo, so its
     * headers become the session section.
     */
    override fun onAuctionPmnResponseSuccess(
        networkModel: NetworkModel,
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        auctionResultData: FallbackInfo.AuctionResultData,
    ) {
        val m = withAutoRequesting(
            eventFactory.create(SdkEventCode.AUCTION_PMN_RESPONSE_SUCCESS),
            placement.adType,
            placement.id
        )
            .withNetworkAndRequest(
                networkModel,
                adUnitModel,
                mediationRequest,
                auctionResultData
            )
            .apply {
                privacyParams = privacyParamsFactory.create()
            }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }


    /**
     * fmpAuctionResult may be null; toSessionInfo then yields an all-null session.
     */
    override fun onAuctionFmpResponseSuccess(
        placement: Placement,
        adUnitModel: AdUnitModel,
        mediationRequest: MediationRequest,
        fmpAuctionResult: FallbackInfo.FmpAuctionResult?,
        isFallback: Boolean
    ) {
        val m =
            withAutoRequesting(
                eventFactory.create(SdkEventCode.AUCTION_FMP_RESPONSE_SUCCESS),
                placement.adType,
                placement.id
            )
                .withNetworkAndRequest(
                    null,
                    adUnitModel,
                    mediationRequest,
                    fmpAuctionResult
                )
                .apply {
                    privacyParams = privacyParamsFactory.create()
                    customParams["fallback"] = isFallback
                }

        sendEventBlocking(blockingEventSender, m, "event", m, false)
    }

    /**
     * The helpers here read nothing from a reporter instance, except sendAdapterStatusEvent, which
     * uses the gate of the reporter it is given.
     */
    companion object {
        @JvmStatic
        fun sendAdapterStatusEvent(
            analyticsEvent: AnalyticsEvent,
            adapters: List<NetworkAdapter>?,
            adapterStatusRepository: FairBidRegistry,
            analyticsReporter: WaterfallAnalyticsReporter
        ) {
            // aggregate receives the adapter list, the repository and false. Its result replaces
            // adapterStatus on the event before sending.
            analyticsEvent.adapterStatus = AdapterStatusAggregator.aggregate(
                adapters, adapterStatusRepository, false
            )
            sendEventBlocking(
                analyticsReporter.blockingEventSender,
                analyticsEvent,
                "event",
                analyticsEvent,
                false
            )
        }


        /**
         * Changes the event in place and returns it so it can sit in a call chain. The show source
         * decides which data fills the three fallback keys.
         */
        private fun AnalyticsEvent.applyFallback(
            sourceType: PlacementShowController.ShowSource,
            fallbackFilledSource: PlacementRequestResult.CacheFillResult?
        ): AnalyticsEvent {
            return apply {
                // The two forced-fallback sources use the show source's own label and failure
                // type. Any other source not handled below leaves the keys unset.
                when (sourceType) {
                    PlacementShowController.ShowSource.CACHE_3PN -> {
                        customParams["fallback"] = true
                        customParams["fallback_name"] = sourceType.label
                        customParams["fallback_reason"] = sourceType.failureType.description
                    }
                    PlacementShowController.ShowSource.CACHE_OUTSTANDING -> {
                        customParams["fallback"] = true
                        customParams["fallback_name"] = sourceType.label
                        customParams["fallback_reason"] = sourceType.failureType.description
                    }
                    // For a plain cache show the request's fill result decides. A null fill result
                    // writes nothing.
                    PlacementShowController.ShowSource.CACHE -> {
                        fallbackFilledSource?.also {
                            customParams["fallback"] = it.isFallback
                            customParams["fallback_name"] = it.fallbackName
                            customParams["fallback_reason"] = it.fallbackReason?.description
                        }
                    }
                    else -> {}
                }
            }
        }

        /**
         * Unlike the apply-based helpers, this returns the result of copy with the network,
         * request and session sections replaced. Callers must chain on the returned event. A known
         * network model takes precedence over the ad unit id.
         */
        private fun AnalyticsEvent.withNetworkAndRequest(
            networkModel: NetworkModel?, adUnitModel: AdUnitModel,
            mr: MediationRequest,
            di: FallbackInfo?
        ): AnalyticsEvent {
            val networkInfo = if (networkModel != null) toNetworkInfo(networkModel) else {
                AdUnitParams(adUnitModel.id)
            }

            return copy(
                networkInfo = networkInfo,
                requestInfo = toRequestInfo(mr),
                sessionInfo = toSessionInfo(di)
            )
        }

        /**
         * Reads five fixed header keys from the fallback info. A null fallback info or a missing
         * header gives null for that field, and the SessionInfo itself is never null.
         */
        private fun toSessionInfo(di: FallbackInfo?): SessionInfo {
            return (di?.getHeaders() ?: emptyMap()).let {
                SessionInfo(
                    it["X-IA-AdNetwork"],
                    it["X-IA-Adomain"],
                    it["X-IA-Campaign-ID"],
                    it["X-IA-Creative-ID"],
                    it["X-IA-Session"],
                )
            }
        }

        /**
         * Calls applyPlacementShow first, so age and latency are added to an event that already
         * has request and network info.
         */
        private fun AnalyticsEvent.addAgeAndLatency(
            placementShow: PlacementShowController,
            latency: Long,
            age: Long
        ): AnalyticsEvent {
            return applyPlacementShow(placementShow)
                .apply {
                    customParams["age"] = age
                    customParams["latency"] = latency
                }
        }

        /**
         * Network info comes from the show's fallback network model when there is one, otherwise
         * from the request result's ad unit id. The event is changed in place and returned.
         */
        private fun AnalyticsEvent.applyPlacementShow(
            placementShow: PlacementShowController
        ): AnalyticsEvent {
            return apply {
                requestInfo = toRequestInfo(placementShow.placementRequestResult.getMediationRequest())
                val networkModel = placementShow.getFallbackNetworkModel()
                networkInfo = if (networkModel != null) {
                    toNetworkInfo(networkModel)
                } else {
                    AdUnitParams(placementShow.placementRequestResult.getAdUnitId())
                }
            }

        }

        /**
         * Same mapping as applyPlacementShow but driven by a PlacementRequestResult: it uses the
         * network result's model when present, else the result's ad unit id. It returns Unit, so
         * it cannot be chained.
         */
        private fun AnalyticsEvent.applyPlacementResult(
            fetchResult: PlacementRequestResult
        ) {
            val networkResult = fetchResult.getNetworkResult()
            val networkParams = if (networkResult != null) {
                toNetworkInfo(networkResult.networkModel)
            } else {
                AdUnitParams(fetchResult.getAdUnitId())
            }
            requestInfo = toRequestInfo(fetchResult.getMediationRequest())
            networkInfo = networkParams
        }

        /**
         * Never returns null. A null model maps to the default ad unit's id and name, with an
         * empty instance id and null mode and timeout.
         */
        private fun toNetworkInfo(networkModel: NetworkModel?): NetworkInfo {
            if (networkModel == null) {
                val defaultAdUnit = AdUnitModel.DEFAULT
                return NetworkInfo(defaultAdUnit.id, defaultAdUnit.name, "", null, null)
            }

            // A timeout of -1 is treated as unset: 3000 stays 3000 and -1 becomes null. Worked
            // cases for the mode: mode 2 gives 2, mode 0 with type 4 gives 0, and mode 0 with any
            // other type gives null.
            val timeout = networkModel.timeout.takeUnless { it == -1 }
            // The mode is only reported when it is set or for networks of type 4
            val mode = networkModel.takeIf { it.mode != 0 || it.type == 4 }?.mode

            return NetworkInfo(
                networkModel.networkId,
                networkModel.getName(),
                networkModel.getInstanceId(),
                mode,
                timeout
            )
        }

        /**
         * Same mapping as toNetworkInfo plus a session id. The session id is kept even when the
         * model is null and the default ad unit is used.
         */
        private fun toNetworkInfoWithSession(networkModel: NetworkModel?, sessionId: String?): NetworkInfoWithSession {
            if (networkModel == null) {
                val defaultAdUnit = AdUnitModel.DEFAULT
                return NetworkInfoWithSession(defaultAdUnit.id, defaultAdUnit.name, "", null, null, sessionId)
            }

            val timeout = networkModel.timeout.takeUnless { it == -1 }
            val mode = networkModel.takeIf { it.mode != 0 || it.type == 4 }?.mode

            return NetworkInfoWithSession(
                networkModel.networkId,
                networkModel.getName(),
                networkModel.getInstanceId(),
                mode,
                timeout,
                sessionId
            )
        }

        /**
         * Banner size and refresh mode come from internalBannerOptions and are null when the
         * request has none.
         */
        private fun toRequestInfo(request: MediationRequest): AdRequestOptions {
            return AdRequestOptions(
                request.requestId,
                request.mediationSessionId,
                request.adType.toCode(),
                request.placementId,
                request.internalBannerOptions?.bannerSize,
                request.internalBannerOptions?.refreshMode
            )
        }

        /**
         * A zero price becomes null, so a missing result and a zero price look the same: 0.0 gives
         * null, 1.75 gives 1.75, and a null result gives null.
         */
        fun getEcpm(networkResult: NetworkResult?): Double? =
            networkResult?.getPricingValue().takeUnless { it == 0.0 }

    }

}
