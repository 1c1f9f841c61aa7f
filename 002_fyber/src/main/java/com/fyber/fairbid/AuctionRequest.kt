/*
 * Runs one auction request against the exchange endpoint and settles a shared result future with
 * either a parsed result or an exception. start records the start time, arms a timeout on that
 * future and hands sendRequest to the scheduled executor. sendRequest waits for the programmatic
 * network list, gathers device, app and SDK values from the marketplace adapter's bridge, builds a
 * JSON body in named sections and posts it over HTTP. The response handler completes a second,
 * internal future, and the companion's onAuctionResponse turns that outcome into a no-fill, TMN,
 * PMN or marketplace result, or into an exception. onAuctionResponse returns early once
 * auctionResult is already done, while onAuctionTimeout only reports analytics and events for a
 * timeout error.
 */
package com.fyber.fairbid

import android.text.TextUtils
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.mediation.adapter.marketplace.MarketplaceAdapter
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.user.Gender
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Helper class able to run a single auction request, with error handling
 * and concluding with an [ExchangeFallbackResult] if the auction was performed or
 * an [AuctionException] otherwise.
 */
public class AuctionRequest(
        public val mediationRequest: MediationRequest,
        public val programmaticNetworkInfoList: SettableFuture<List<ProgrammaticNetworkInfo>>,
        public val placement: Placement,
        public val adUnit: AdUnitModel,
        public val exchangeData: Map<String, Any>,
        public val adapterPool: AdapterPool,
        public val scheduledExecutorService: ScheduledExecutorService,
        public val clockHelper: Utils.ClockHelper,
        idUtils: CachedAdRepository,
        analyticsReporter: WaterfallAnalyticsReporter,
        public val fallbackEnabled: Boolean,
        public val demandTestAd: Boolean,
        logger: DescriptiveLogger?,
        public val auctionResult: SettableFuture<ExchangeFallbackResult>,
        analyticsDataHolder: AnalyticsDataHolder) {

    /**
     * Queried in sendRequest for the advertising id and the app set id, with 500 passed to each
     * lookup.
     */
    public val idUtils: IdUtils = idUtils

    /**
     * Receives the analytics events raised by sendRequest, onAuctionResponse and onAuctionTimeout
     * for this auction.
     */
    public val analyticsReporter: AnalyticsReporter = analyticsReporter

    /**
     * Logger used for the messages of this auction
     */
    public val logger: DescriptiveLogger =
        logger ?: DescriptiveLogger("AuctionAgent", this, AdLogMessageFormatter(this))

    /**
     * Set by start from clockHelper and 0 until then, so the durations that subtract it are only
     * meaningful after start has run.
     */
    public var startTimeMillis: Long = 0

    /**
     * Its SDK init timestamp, when present, is merged into the exchange data that goes into the
     * request body.
     */
    public val analyticsDataHolder = analyticsDataHolder

    /**
     * Runs the auction request, returning the future for the result to be evaluated.
     *
     * @param timeoutSeconds in seconds
     * @return a [SettableFuture] with an [ExchangeFallbackResult] containing the response from the auction request
     * or an [AuctionException] in case of a failure
     */
    public fun start(
        auctionUrl: String,
        timeoutSeconds: Int,
        waterfallAuditResult: WaterfallAuditResult,
        disableMarketplace: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIDsUtils: TrackingIdsUtils,
        privacyHandler: GdprPrivacyHandler,
        isChild: Boolean,
        odtHandler: OdtAnalyticsTracker,
        user: IUser
    ): SettableFuture<ExchangeFallbackResult> {

        // Taken before the timeout and the request are scheduled, so the timeout report and the
        // response duration both measure from this moment.
        startTimeMillis = clockHelper.currentTimeMillis
        logger.debug("go")

        // Armed before the request is queued, so the timeout listener is already attached before
        // any work that could settle auctionResult runs.
        scheduleTimeout(timeoutSeconds)

        // Runs on the executor because sendRequest blocks on programmaticNetworkInfoList.get(),
        // and the caller gets auctionResult back at once.
        scheduledExecutorService.execute {

            sendRequest(
                auctionUrl,
                waterfallAuditResult,
                disableMarketplace,
                userSessionTracker,
                trackingIDsUtils,
                privacyHandler,
                isChild,
                odtHandler,
                analyticsDataHolder,
                user
            )
        }

        // Returned before the request has been sent, so callers should add listeners rather than
        // read it directly.
        return auctionResult
    }

    /**
     * withTimeout wraps auctionResult with a deadline of timeoutSeconds. The listener on the
     * returned future runs on the executor and passes its outcome to onAuctionTimeout, which
     * reports only a TimeoutException2 or an error that wraps one.
     */
    public fun scheduleTimeout(timeoutSeconds: Int) {

        logger.debug("setting up timeout of ${timeoutSeconds}sec")

        ConcurrencyErrors.withTimeout(auctionResult, scheduledExecutorService, timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .addListener(scheduledExecutorService) { result, error ->
                    onAuctionTimeout(this, timeoutSeconds, result, error)
                }
    }

    /**
     * Builds the JSON body section by section, reports the request to analytics, posts it and
     * attaches onAuctionResponse to the internal response future. The sections are client_params,
     * sdk_params, device_params, location_params, request_params, unit_params,
     * mediation_auction_data, contextual_data and marketplace_sdk_params. A section whose try
     * block throws is logged and left out, but the request is still sent.
     */
    @Suppress("LongMethod", "TooGenericExceptionCaught", "ComplexMethod")
    public fun sendRequest(
        auctionUrl: String,
        audit: WaterfallAuditResult,
        disableMarketplace: Boolean,
        userSessionTracker: UserSessionTracker,
        installIdProvider: InstallIdProvider,
        gdprPrivacyHandler: GdprPrivacyHandler,
        isChild: Boolean,
        odtAnalyticsTracker: OdtAnalyticsTracker,
        analyticsDataHolder: AnalyticsDataHolder,
        user: IUser
    ) {
        // Internal future settled by AuctionRequestResponseHandler. It is kept apart from
        // auctionResult so the raw response can be translated before auctionResult is settled.
        val authResult = SettableFuture.create<AuctionResponse>()

        // Blocks this executor thread until the list is available. The list is used for pmn_bids,
        // for the test ad flag and later for resolvePmnAd.
        val programmaticNetworksInfo = programmaticNetworkInfoList.get()

        // The adapter pool is locked during the lookup. The cast and !! throw if the pool returns
        // null or a different adapter type, and sendRequest then stops before any request is sent.
        val marketplaceAdapter: MarketplaceAdapter =
            (synchronized(adapterPool) {
                adapterPool.getAdapter(
                    Network.FYBERMARKETPLACE.canonicalName,
                    true
                )
            } as MarketplaceAdapter?)!!

        // The bridge supplies most of the app, device, location and SDK values below through one
        // parameters object fetched for this placement id.
        val bridge = marketplaceAdapter.bridge

        val id = placement.id

        val auctionParams: MarketplaceAuctionParameters =
            bridge.getAuctionParameters(
                id.toString(),
            )

        // Records this auction with the session tracker each time a body is built, even if later
        // sections fail.
        userSessionTracker.trackAuction()

        // An empty id keeps oneDTID out of client_params and is reported to analytics as false.
        val oneDtid = OneDtIdHolder.instance.getId()

        // Publisher floor price, only taken when the placement allows it
        val floorPrice: Float? = if (placement.allowSetFloorPrice) {
            // Example: a floor_price custom parameter of "1.5" yields 1.5f, while "0", "-2" or
            // "abc" yield null, so no publisher_floor_price is sent and analytics receives null.
            mediationRequest.requestOptions?.customParameters?.get("floor_price")
                ?.toFloatOrNull()
                ?.takeIf { it > 0f }
        } else {
            null
        }

        // Top-level body. Each section is put into it only as the last step of its own try block.
        val requestBody = JSONObject()

        val clientParams = JSONObject()
        try {
            // A missing birthdate or a negative age leaves the field out, and an age of 0 is still
            // sent.
            user.ageFromBirthdate?.takeIf { it >= 0 }?.let {
                clientParams.put("age", it)
            }
            // Only MALE or FEMALE is sent, and any other Gender value leaves the field out.
            user.gender.takeIf { it == Gender.MALE || it == Gender.FEMALE }?.let {
                clientParams.put("gender", it.code)
            }

            // coppa_applies is true if either the user object or the caller's isChild flag says
            // so, while is_child carries only the caller's flag.
            clientParams.put("coppa_applies", user.isChild || isChild)
            clientParams.put("is_child", isChild)

            // A non-empty system property adds distributor_id, and an unset or empty property adds
            // nothing.
            System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal")?.let {
                if (it.isNotEmpty()) {
                    clientParams.put("distributor_id", it)
                }
            }

            // The same advertising id info also feeds do_not_track below. When it is null, the id
            // is sent as JSON null instead of being omitted.
            val advertisingIdInfo = idUtils.getAdvertisingIdInfo(500)
            clientParams.put(
                "bundle_id",
                auctionParams.bundleId
            )
            clientParams.put(
                "android_advertising_id",
                advertisingIdInfo?.key ?: JSONObject.NULL
            )
            // The app set id and its scope are sent as a pair, and only when the instance id is
            // non-empty.
            idUtils.getAppSetIdInfo(500)?.let {
                if (it.instanceId.isNotEmpty()) {
                    clientParams.put("app_set_id", it.instanceId)
                    clientParams.put("app_set_id_scope", it.scopeName)
                }
            }
            // With org.json, put with a null value removes the key, so a null value here leaves
            // the field out rather than sending null.
            clientParams.put("publisher_supplied_user_id", user.rawUserId)
            clientParams.put("install_id", installIdProvider.getInstallId())
            clientParams.put(
                "sdk_session_id",
                installIdProvider.getSdkSessionId()
            )
            clientParams.put("disable_marketplace", disableMarketplace)
            if (oneDtid.isNotEmpty()) {
                clientParams.put("oneDTID", oneDtid)
            }

            // Consent values for privacy laws, nested under client_params as privacy.
            val privacyParams = JSONObject()
            // A tri-state of -1 means not defined and leaves the field out. A value of 1 is sent
            // as true, and any other defined value is sent as false.
            val toTriState =
                gdprPrivacyHandler.getConsentSource(Network.FYBERMARKETPLACE.vendorId).consent.toTriState()
            if (toTriState != -1) { // only send if has been defined
                privacyParams.put(
                    "gdpr_privacy_consent",
                    toTriState == 1
                )
            }
            // The IAB TCF consent string is read from the app's default preferences. When it is
            // unset, getString returns null and the key is left out.
            privacyParams.put(
                "gdpr_consent_string",
                gdprPrivacyHandler.privacyStore.defaultPreferences.getString(
                    "IABTCF_TCString",
                    null
                )
            )
            // An apiUsage other than API_NOT_USED takes priority over the stored
            // IABUSPrivacy_String value.
            privacyParams.put(
                "us_privacy",
                if (gdprPrivacyHandler.apiUsage != "API_NOT_USED") {
                    gdprPrivacyHandler.apiUsage
                } else {
                    gdprPrivacyHandler.privacyStore.defaultPreferences.getString(
                        "IABUSPrivacy_String",
                        null
                    )
                }
            )

            // toBooleanStrictOrNull accepts only exactly "true" or "false". Any other stored text,
            // such as "TRUE", or a missing value gives null before toTriState is applied.
            val lgpdConsentTriState =
                gdprPrivacyHandler.privacyStore.sdkPreferences.getString(
                    "lgpd_consent",
                    null
                )
                    ?.toBooleanStrictOrNull()
                    .toTriState()
            // As with GDPR consent, -1 leaves lgpd_privacy_consent out of the privacy object.
            if (lgpdConsentTriState != -1) {
                privacyParams.put(
                    "lgpd_privacy_consent",
                    lgpdConsentTriState == 1
                )
            }

            // Uses the limit-ad-tracking flag from the advertising id info and falls back to the
            // bridge's flag when that info is null.
            val dnt: Boolean = advertisingIdInfo?.isLimitAdTrackingEnabled ?: auctionParams.isLimitTrackingEnabled
            privacyParams.put(
                "do_not_track",
                dnt
            )
            clientParams.put("privacy", privacyParams)

            requestBody.put("client_params", clientParams)
        } catch (e: Throwable) {
            // A failure anywhere in this block drops the whole client_params object, privacy
            // included, because the put into requestBody is its last statement.
            Logger.error("AuctionRequestBody - Error when converting client params to json", e)
        }

        val sdkParams = JSONObject()
        try {
            // Each list from the bridge becomes a JSON array only when non-null, so null lists are
            // omitted rather than sent empty.
            auctionParams.supportedApis?.let {
                sdkParams.put("api", JSONArray(it))
            }
            auctionParams.supportedProtocols?.let {
                sdkParams.put("protocols", JSONArray(it))
            }
            auctionParams.supportedMimes?.let {
                sdkParams.put("mimes", JSONArray(it))
            }
            requestBody.put("sdk_params", sdkParams)
        } catch (e: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting sdk params to json", e)
        }

        val deviceParams = JSONObject()
        try {
            deviceParams.put("height", auctionParams.height)
            deviceParams.put("width", auctionParams.width)
            deviceParams.put(
                "language",
                auctionParams.language
            )
            deviceParams.put(
                "device_model",
                auctionParams.deviceModel
            )
            // framework_name comes from the SDK's Framework setting, not from the bridge.
            deviceParams.put("framework_name", Framework.framework)
            auctionParams.inputLanguages?.let {
                deviceParams.put("input_languages", JSONArray(it))
            }
            requestBody.put("device_params", deviceParams)
        } catch (e: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting device params to json", e)
        }

        val locationParams = JSONObject()
        try {
            // Location fields are copied from the bridge as they are, and a null one is dropped by
            // put.
            locationParams.put(
                "mobile_country_code",
                auctionParams.mobileCountryCode
            )
            locationParams.put(
                "mobile_network_code",
                auctionParams.mobileNetworkCode
            )
            locationParams.put("network", auctionParams.network)
            locationParams.put(
                "latitude_longitude",
                auctionParams.latitudeLongitude
            )
            locationParams.put(
                "vertical_accuracy",
                auctionParams.verticalAccuracy
            )
            locationParams.put(
                "horizontal_accuracy",
                auctionParams.horizontalAccuracy
            )
            locationParams.put(
                "time_accuracy",
                auctionParams.timeAccuracy
            )
            locationParams.put("carrier", auctionParams.carrier)

            requestBody.put("location_params", locationParams)
        } catch (e: Throwable) {
            Logger.error(
                    "AuctionRequestBody - Error when converting location params to json",
                    e
            )
        }

        val requestParams = JSONObject()
        try {
            // A pmnTestMode property equal to PMN_ENABLED sets demand_test_ad here. The same flag
            // can also be added later from demandTestAd or a network in test mode.
            if (System.getProperty(
                    "fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"
                ) == "PMN_ENABLED"
            ) {
                requestParams.put("demand_test_ad", true)
            }
            // Fixed protocol and SDK version string sent with each request.
            requestParams.put(
                "version",
                "2.2.0-fairbid-android-3.54.0"
            )
            // secure is 0 when the app permits cleartext HTTP and 1 otherwise.
            requestParams.put("secure", if (FairBidHttpUtils.isCleartextPermitted()) 0 else 1)
            requestParams.put(
                "supported_types_bitwise",
                auctionParams.supportedTypesBitwise
            )
            // Links the auction to the mediation request through its request id.
            requestParams.put(
                "ad_request_id",
                mediationRequest.requestId
            )
            requestBody.put("request_params", requestParams)
        } catch (e: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting client params to json", e)
        }

        val unitParams = JSONObject()
        try {
            unitParams.put(
                "app_version",
                auctionParams.appVersion
            )
            unitParams.put(
                "placement_id",
                placement.id
            )
            // The placement id and the ad unit id together identify the slot being auctioned.
            unitParams.put("unit_id", adUnit.id)

            requestBody.put("unit_params", unitParams)
        } catch (e: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting unit params to json", e)
        }

        val mediationAuctionData = JSONObject()
        try {
            // mediation_bids come from the waterfall audit, and pmn_bids come from the network
            // list awaited above.
            mediationAuctionData.put("mediation_bids", audit.toMediationBidsJson())
            mediationAuctionData.put("pmn_bids", programmaticNetworksInfo.toPmnBidsJson())

            // When an SDK init timestamp exists, exchangeData is copied into a new map with
            // sdk_init_timestamp added, so the constructor's map is left unchanged. Otherwise the
            // map is sent as given. Example: {a=1} with timestamp 1000 is sent as {a=1,
            // sdk_init_timestamp=1000}.
            analyticsDataHolder.getSdkInitTimeStamp()?.let {
                val map = mutableMapOf<String, Any>()
                map.putAll(exchangeData)
                map.put("sdk_init_timestamp", it)
                mediationAuctionData.put("exchange_data", JSONObject(map.toMap()))
            } ?: run {
                mediationAuctionData.put("exchange_data", JSONObject(exchangeData))
            }

            floorPrice?.let { fp ->
                mediationAuctionData.put("publisher_floor_price", fp)
            }

            requestBody.put("mediation_auction_data", mediationAuctionData)
        } catch (e: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting mediation auction data to json", e)
        }

        val contextualData = JSONObject()
        try {
            val adType = placement.adType
            // Session data is computed for this placement's ad type at the current clock time.
            val currentTime = clockHelper.currentTimeMillis
            contextualData.put(
                "user_sessions",
                userSessionTracker.toUserSessionsJson(adType, currentTime)
            )
            requestBody.put("contextual_data", contextualData)
        } catch (e: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting contextual data to json", e)
        }

        // The bridge's marketplace entry is placed as is under its own key, and only a
        // JSONException from the put is caught.
        val marketplaceSdkParams: JSONObject = auctionParams.marketplaceEntry
        try {
            requestBody.put("marketplace_sdk_params", marketplaceSdkParams)
        } catch (e: JSONException) {
            Logger.error(
                    "AuctionRequestBody - Error when adding Marketplace SDK params to json",
                    e
            )
        }

        // A test ad is requested when the constructor flag is set or any programmatic network has
        // test mode on. For example, demandTestAd false with one network in test mode still sets
        // demand_test_ad.
        val isPmnTestAdNeeded = programmaticNetworksInfo.any { it.isTestModeOn }
        val isTestAdNeeded = demandTestAd || isPmnTestAdNeeded
        if (isTestAdNeeded) {
            try {
                // Reuses the request_params section if it was added. If building that section
                // failed, a fresh object holding only demand_test_ad is put instead.
                val requestParams = requestBody.opt("request_params") as JSONObject? ?: JSONObject()
                requestParams.put("demand_test_ad", true)
                requestBody.put("request_params", requestParams)
            } catch (e: JSONException) {
                Logger.error("AuctionRequestBody - Error when converting request params to json", e)
            }
        }
        val postBodyProvider = JsonPostBodyProvider(requestBody)

        var endpoint = auctionUrl

        // The exchange endpoint can be overridden through a system property
        val testingExchangeEndpoint = System.getProperty(
            "fairbid.exchange.endpoint"
        )

        // Only a non-empty property wins, and null or "" keeps auctionUrl.
        if (!TextUtils.isEmpty(testingExchangeEndpoint)) {
            endpoint = testingExchangeEndpoint
        }

        // Settles authResult and keeps responseCode and errorMessage, which onAuctionResponse
        // reads for its error reports.
        val respHandler = AuctionRequestResponseHandler(authResult)

        logger.debug(
            "Requesting ${
                placement.adType.toString().lowercase(Locale.ROOT)
            } from Fyber Marketplace - $endpoint"
        )
        // Time from the waterfall audit's start until this auction started, not the duration of
        // the HTTP request itself.
        val requestStartTimestamp =
            startTimeMillis - audit.startTimestamp

        // Reported before the HTTP call, so the request is counted even if the call later fails or
        // times out.
        analyticsReporter.onAuctionRequestResult(
            mediationRequest,
            requestStartTimestamp,
            placement,
            audit,
            fallbackEnabled,
            oneDtid.isNotEmpty(),
            floorPrice
        )

        // trigger runs the connection on the executor. The X-FairBid-Fallback header is sent only
        // when fallbackEnabled, and otherwise no extra headers are added.
        HttpClient.createHttpConnectionBuilder(endpoint)
                .withResponseHandler(respHandler)
                .withPostBodyProvider(postBodyProvider)
                .withUserAgentProvider(DefaultUserAgentProvider(marketplaceAdapter.bridge))
                .withHeaders(
                    if (fallbackEnabled) mapOf("X-FairBid-Fallback" to "true") else mapOf()
                )
                .build().trigger(scheduledExecutorService)

        // Runs on the executor once the handler settles authResult, passing either the parsed
        // response or the error.
        authResult.addListener(scheduledExecutorService) { response, exception ->
            onAuctionResponse(this, respHandler, programmaticNetworksInfo, response, exception)
        }
    }

    /**
     * Posts to the main-thread event bus only when receivers exist. arg1 holds the placement id,
     * arg2 is 1 for a fallback request and 0 otherwise, and obj carries the fetch status.
     */
    public fun sendAuctionFinishedEvent(placementId: Int, fetchStatus: FetchStatus) {
        // 18 is the event bus id of the auction finished event
        if (EventBus.hasReceivers(18)) {
            val eventBusMainThread = EventBus.eventBusMainThread
            val msg = eventBusMainThread.obtainMessage(18)
            msg.arg1 = placementId
            msg.arg2 = if (fallbackEnabled) 1 else 0
            msg.obj = fetchStatus
            eventBusMainThread.sendMessage(msg)
        }
    }

    /**
     * Holds the listener bodies as functions that receive the request explicitly and run inside
     * its scope.
     */
    public companion object {

        /**
         * Translates the internal future's outcome into auctionResult. A 204 response becomes a
         * NoFillResponse, and a non-empty body is parsed into a FallbackInfo, validated and mapped
         * to a result or a ValidationFailed exception. An empty body becomes EmptyResponse, and an
         * error is wrapped by AuctionException.fromThrowable and reported according to its cause.
         */
        private fun onAuctionResponse(
            auctionRequest: AuctionRequest,
            responseHandler: AuctionRequestResponseHandler,
            niList: List<ProgrammaticNetworkInfo>,
            response: AuctionResponse?,
            error: Throwable?
        ) {
            auctionRequest.run {

                // Stops here if auctionResult is already settled, so a late response neither
                // changes the result nor sends events or analytics.
                if (auctionResult.isDone) return@run

                val currentTimeMillis = clockHelper.currentTimeMillis
                // Measured from start, so it includes the wait for the network list and the time
                // spent building the body.
                val auctionPerformTimestamp =
                    currentTimeMillis - startTimeMillis

                response?.run {

                    // Every delivered response, including 204 and invalid bodies, is first
                    // reported as a success at the HTTP level.
                    analyticsReporter.onAuctionResponseSuccess(
                        mediationRequest,
                        adUnit,
                        auctionPerformTimestamp,
                        statusCode,
                        fallbackEnabled
                    )
                    if (statusCode == 204) {
                        // If statusCode is NO CONTENT, that means the auction finished without any valid response.
                        sendAuctionFinishedEvent(placement.id, FetchStatus.NO_FILL)
                        logger.debug("Request success - returned `no fill` response - 204")
                        analyticsReporter.onAuctionNoFill(
                            placement,
                            adUnit,
                            mediationRequest,
                            fallbackEnabled
                        )
                        // Settles the auction without an exception, because no fill is treated as
                        // a valid outcome rather than an error.
                        auctionResult.set(
                            NoFillResponse(
                                responseTimestamp = currentTimeMillis,
                                startTimestamp = startTimeMillis
                            )
                        )
                    } else {
                        // length() counts top-level keys, so an empty JSON object {} takes the
                        // empty-response branch.
                        if (response.response.length() > 0) {
                            logger.debugFormatted(
                                "Request success - returned status code -> %d - response -> %s",
                                statusCode,
                                response.response.toString()
                            )

                            // Builds the fallback info out of the response headers and body
                            val headers = response.headers
                            val json = response.response
                            // A missing, empty or non-numeric X-IA-Ad-Type header becomes null and
                            // therefore UNKNOWN.
                            val adTypeHeader = headers["X-IA-Ad-Type"]
                            val adTypeValue = if (!adTypeHeader.isNullOrEmpty()) {
                                try {
                                    Integer.parseInt(adTypeHeader)
                                } catch (e: NumberFormatException) {
                                    null
                                }
                            } else {
                                null
                            }
                            // Example: header "11" gives PMN, "14" gives TMN, "6" gives DTX, and
                            // "7" or "abc" give UNKNOWN.
                            val type = when (adTypeValue) {
                                null -> FallbackInfo.Type.UNKNOWN
                                4, 6, 8, 15 -> FallbackInfo.Type.DTX
                                11 -> FallbackInfo.Type.PMN
                                14 -> FallbackInfo.Type.TMN
                                else -> FallbackInfo.Type.UNKNOWN
                            }
                            // An absent or non-numeric session timeout header yields null.
                            val sessionTimeout = headers["X-IA-SESSION-TIMEOUT"]?.toLongOrNull()
                            // optString returns an empty string for a missing key, so absent
                            // tracking URLs become empty strings rather than null.
                            val trackingUrls = if (json == null) {
                                TrackingUrls.NO_TRACKING
                            } else {
                                TrackingUrls(
                                    json.optString("impression"),
                                    json.optString("click"),
                                    json.optString("completion")
                                )
                            }
                            // A missing pricing_value defaults to 0.0.
                            val pricingValue =
                                Utils.getJSONEntryOrEmpty(json, "auction").optDouble("pricing_value", 0.0)
                            // TMN results carry only the tracking URLs, price, headers and
                            // timeout. Ad markup and the auction object are read only for the
                            // other types.
                            val fallbackInfo: FallbackInfo = if (type == FallbackInfo.Type.TMN) {
                                FallbackInfo.Tmn(
                                    trackingUrls,
                                    pricingValue,
                                    headers,
                                    sessionTimeout,
                                    clockHelper.currentTimeMillis
                                )
                            } else {
                                val hasAd = json.has("ad")
                                val auctionJson = json.optJSONObject("auction")
                                // A missing markup becomes an empty string.
                                val markup = Utils.getJSONEntryOrEmpty(json, "ad").optString("markup", "")
                                // UNKNOWN falls to UnsupportedType, which carries only the current
                                // time.
                                when (type) {
                                    FallbackInfo.Type.DTX -> FallbackInfo.FmpAuctionResult(
                                        trackingUrls,
                                        headers["X-IA-Adomain"],
                                        headers["X-IA-Creative-ID"],
                                        headers["X-IA-Campaign-ID"],
                                        headers["X-IA-AdNetwork"],
                                        pricingValue,
                                        hasAd,
                                        auctionJson,
                                        markup,
                                        headers,
                                        sessionTimeout,
                                        clockHelper.currentTimeMillis
                                    )
                                    FallbackInfo.Type.PMN -> FallbackInfo.Pmn(
                                        trackingUrls,
                                        Utils.getJSONEntryOrEmpty(json, "pmn"),
                                        pricingValue,
                                        hasAd,
                                        auctionJson,
                                        markup,
                                        headers,
                                        sessionTimeout,
                                        clockHelper.currentTimeMillis
                                    )
                                    else -> FallbackInfo.UnsupportedType(clockHelper.currentTimeMillis)
                                }
                            }

                            // The validation rules belong to each FallbackInfo subtype. An invalid
                            // result settles auctionResult with ValidationFailed carrying the
                            // validation message.
                            val validationResult = fallbackInfo.getValidationResult()
                            if (!validationResult.isValid()) {

                                // Report the failure according to the type of the fallback
                                sendAuctionFinishedEvent(placement.id, FetchStatus.ERROR)
                                // Each type gets its own failure report. A TMN failure sends only
                                // the finished event and the exception.
                                when (fallbackInfo.getType()) {
                                    FallbackInfo.Type.DTX -> {
                                        analyticsReporter.onAuctionFmpResponseFailure(
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            fallbackInfo,
                                            validationResult.message,
                                            fallbackEnabled
                                        )
                                    }
                                    FallbackInfo.Type.PMN -> {
                                        analyticsReporter.onAuctionPmnResponseFailure(
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            fallbackInfo,
                                            validationResult.message
                                        )
                                    }
                                    FallbackInfo.Type.UNKNOWN -> {
                                        analyticsReporter.onAuctionInvalidResponse(
                                            placement,
                                            adUnit,
                                            mediationRequest
                                        )
                                    }
                                    else -> {
                                        // nothing to report for TMN
                                    }
                                }
                                auctionResult.setException(AuctionException.ValidationFailed(validationResult.message))
                            } else {

                                // One timestamp is shared by whichever result type is built below.
                                val responseTimestamp = clockHelper.currentTimeMillis
                                sendAuctionFinishedEvent(placement.id, FetchStatus.FILL)
                                when (fallbackInfo) {
                                    is FallbackInfo.Tmn -> {

                                        analyticsReporter.onTmnFillResponse(
                                            placement,
                                            adUnit,
                                            mediationRequest
                                        )
                                        auctionResult.set(
                                            TmnAuctionResult(
                                                fallbackInfo.getAuctionData(),
                                                startTimeMillis,
                                                responseTimestamp,
                                                fallbackInfo
                                            )
                                        )
                                    }

                                    is FallbackInfo.Pmn -> {
                                        try {
                                            // Specific condition for PMN - we need to find the matching network that handles the auction
                                            val (ad, networkModel) = resolvePmnAd(fallbackInfo, niList)

                                            // The resolved ad and the matched network model are
                                            // stored together in the result.
                                            auctionResult.set(
                                                PmnAdAuction(
                                                    ad,
                                                    networkModel,
                                                    startTimestamp = startTimeMillis,
                                                    responseTimestamp = responseTimestamp,
                                                    fallbackInfo = fallbackInfo
                                                )
                                            )
                                        } catch (e: AuctionException) {
                                            // A missing network is reported as a PMN failure with
                                            // the exception's message and becomes the result's
                                            // exception.
                                            val errorMessage = e.errorMessage
                                            analyticsReporter.onAuctionPmnResponseFailure(
                                                placement, adUnit, mediationRequest, fallbackInfo, errorMessage
                                            )
                                            auctionResult.setException(e)
                                        }
                                    }

                                    is FallbackInfo.FmpAuctionResult -> {

                                        // Auctions which come from Marketplace
                                        val authResponse = BidResponse(
                                            response.response,
                                            response.headers,
                                            fallbackInfo.getAdData()
                                        )
                                        // Wraps the raw body and headers together with the ad data
                                        // taken from the fallback info.
                                        auctionResult.set(
                                            MarketplaceAuctionResult(
                                                authResponse,
                                                startTimestamp = startTimeMillis,
                                                responseTimestamp = responseTimestamp,
                                                fallbackInfo = fallbackInfo
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            // An empty response was received
                            analyticsReporter.onAuctionInvalidResponse(
                                placement,
                                adUnit,
                                mediationRequest
                            )
                            logger.debugFormatted("Request finish - returned status code -> %s - empty response", statusCode)

                            // A missing handler message becomes an empty string in the
                            // EmptyResponse exception.
                            val errorMessage = responseHandler.errorMessage ?: ""
                            auctionResult.setException(AuctionException.EmptyResponse(errorMessage))
                        }
                    }
                }

                error?.run {
                    logger.debugFormatted(
                        "Auction - exception performing the request %s",
                        localizedMessage
                    )

                    // Events and analytics are sent only when this setException call returns true;
                    // a false result means auctionResult is already settled and nothing is
                    // reported.
                    if (auctionResult.setException(AuctionException.fromThrowable(this))) {
                        sendAuctionFinishedEvent(placement.id, FetchStatus.ERROR)
                        // The cause decides the report. A response exception reports its own
                        // status code, a body parse exception counts as an HTTP success with an
                        // invalid body, and any other cause uses the handler's response code and
                        // the error message.
                        when (cause) {
                            is AuctionResponseException -> {
                                (cause as AuctionResponseException).let {
                                    analyticsReporter.onAuctionResponseError(
                                        placement,
                                        adUnit,
                                        mediationRequest,
                                        startTimeMillis,
                                        it.statusCode,
                                        it.message
                                            ?: "",
                                        fallbackEnabled
                                    )
                                }
                            }

                            is AuctionBodyParseException -> {
                                (cause as AuctionBodyParseException).let {
                                    analyticsReporter.onAuctionResponseSuccess(
                                        mediationRequest,
                                        adUnit,
                                        auctionPerformTimestamp,
                                        it.statusCode,
                                        fallbackEnabled
                                    )
                                    analyticsReporter.onAuctionInvalidResponse(
                                        placement, adUnit, mediationRequest
                                    )
                                }
                            }

                            else -> {
                                analyticsReporter.onAuctionResponseError(
                                    placement,
                                    adUnit,
                                    mediationRequest,
                                    startTimeMillis,
                                    responseHandler.responseCode,
                                    message ?: "",
                                    fallbackEnabled
                                )
                            }
                        }
                    }
                }

                // Covers a completion with neither value. Only analytics is reported, and
                // auctionResult is left as it is.
                if (response == null && error == null) {
                    // Neither a response nor an exception was delivered
                    analyticsReporter.onAuctionResponseError(
                        placement,
                        adUnit,
                        mediationRequest,
                        startTimeMillis,
                        responseHandler.responseCode,
                        responseHandler.errorMessage!!,
                        fallbackEnabled
                    )
                }
            }
        }

        /**
         * Reports a timeout only when the error is a TimeoutException2 or directly wraps one. A
         * normal result or any other error is ignored here and left to onAuctionResponse.
         */
        private fun onAuctionTimeout(auctionRequest: AuctionRequest, timeoutSeconds: Int, result: ExchangeFallbackResult?, error: Throwable?) {
            auctionRequest.run {

                val auctionPerformTimestamp =
                    clockHelper.currentTimeMillis - startTimeMillis

                // Example: a TimeoutException2 error is used directly, and a wrapper whose cause
                // is a TimeoutException2 yields that cause. A null error or any other error yields
                // null, so nothing is reported.
                val cause =
                    if (error is ConcurrencyErrors.TimeoutException2) {
                        error
                    } else {
                        error?.cause as? ConcurrencyErrors.TimeoutException2
                    }

                cause?.run {
                    logger.debug("Auction request timed out after $timeoutSeconds seconds")

                    sendAuctionFinishedEvent(placement.id, FetchStatus.TIMEOUT)
                    analyticsReporter.onAuctionRequestTimeout(
                        mediationRequest,
                        adUnit,
                        auctionPerformTimestamp,
                        timeoutSeconds,
                        fallbackEnabled
                    )
                }
            }
        }

        /**
         * Takes the first programmatic network whose programmaticName equals the fallback's name
         * and builds a PMNAd from that network's name, the markup, the price and the form factor
         * in the pmn JSON. It throws NoProgrammaticNetwork when no network matches, which
         * onAuctionResponse catches.
         */
        @Throws(AuctionException::class)
        public fun resolvePmnAd(fallbackInfo: FallbackInfo.Pmn, nis: List<ProgrammaticNetworkInfo>): Pair<PMNAd, NetworkModel> {

            val creative = fallbackInfo.pmnJson
            val pmnId: String = fallbackInfo.programmaticName
            val networkInfo =
                nis.firstOrNull {
                    // If names repeat, only the first matching network is used.
                    it.programmaticName == pmnId
                }

            return if (networkInfo != null) {
                PMNAd(
                    networkInfo.networkName,
                    fallbackInfo.markup,
                    fallbackInfo.pricingValue,
                    when {
                        // Example: form_factor "phone" gives PHONE, "tablet" gives TABLET, and a
                        // missing or different value gives UNKNOWN. The comparison is
                        // case-sensitive.
                        creative.optString("form_factor") == "phone" -> PMNAd.FormFactor.PHONE
                        creative.optString("form_factor") == "tablet" -> PMNAd.FormFactor.TABLET
                        else -> PMNAd.FormFactor.UNKNOWN
                    }
                ) to networkInfo.networkModel

            } else {
                Logger.debug("There is no programmatic network whose identifier is '$pmnId'")
                throw AuctionException.NoProgrammaticNetwork()
            }
        }
    }
}
