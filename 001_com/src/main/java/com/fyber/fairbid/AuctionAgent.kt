/*
 * Runs one marketplace auction for a mediation request and completes the shared auctionResult
 * future with a fill, a no-fill or a failure. requestAuction stamps the start time, arms a timeout
 * watcher on auctionResult and queues sendAuctionRequest on the executor. sendAuctionRequest
 * builds a sectioned JSON body from the marketplace adapter's auction parameters, the user, the
 * privacy handler and the waterfall audit, reports an analytics request event and posts the body
 * over HTTP. The HTTP callback completes an inner future whose listener calls
 * handleAuctionResponse, which turns the status code, headers and body into a typed response and
 * result. requestStartTime is shared by all three steps for latency figures, so requestAuction
 * must be the entry point.
 */
package com.fyber.fairbid

import android.os.Bundle
import android.text.TextUtils
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Each instance drives one auction. The auctionResult future comes from the caller and is both
 * watched by the timeout listener and completed by handleAuctionResponse. Most constructor
 * dependencies are typed as interfaces but cast to concrete classes (AnalyticsReporter, IdUtils,
 * AnalyticsDataHolder) where used, so injecting another implementation ends in a
 * ClassCastException on the executor thread.
 */
internal class AuctionAgent(
    val mediationRequest: MediationRequest,
    val programmaticNetworkInfos: SettableFuture<out List<ProgrammaticNetworkInfo>>,
    val placement: Placement,
    val adUnit: AdUnitConfig,
    val exchangeData: Map<String, Any?>,
    val adapterPool: AdapterPool,
    val executorService: ScheduledExecutorService,
    val clockHelper: Utils.ClockHelper,
    val idUtils: IdUtils,
    val analyticsReporter: AnalyticsProvider,
    val isFallback: Boolean,
    // Used for testing.
    val isDemandTestMode: Boolean,
    logger: ObjectLogger?,
    val auctionResult: SettableFuture<AuctionResult>,
    val analyticsDataHolder: DataHolder
) {
    /**
     * When no logger is injected, every message gets the ad type and placement name prepended
     * through buildLogMessage, so log lines from concurrent auctions can be told apart.
     */
    val logger: ObjectLogger =
        logger ?: ObjectLogger("AuctionAgent", this) { message: String -> buildLogMessage(this, message) }
    /**
     * Zero until requestAuction runs. Every latency below is a clock difference against it, e.g. a
     * start at 1000 and a finish at 1450 give a load time of 450.
     */
    var requestStartTime: Long = 0

    fun requestAuction(
        auctionUrl: String,
        adapterTimeoutInSeconds: Int,
        auditData: WaterfallAuditResult,
        isTestSuite: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIDsUtils: InstallIdProvider,
        privacyHandler: PrivacyHandler,
        isChild: Boolean,
        odtHandler: OdtIdRequester,
        user: IUser
    ): SettableFuture<AuctionResult> {
        // Stamped before the timeout is armed and before the request is queued, so the timeout
        // listener and handleAuctionResponse measure from the same moment.
        requestStartTime = clockHelper.currentTimeMillis
        logger.log("go")
        // The timeout is armed before the request is queued, so a delay in the executor or a
        // hanging request still counts against it.
        scheduleTimeout(adapterTimeoutInSeconds)
        // Body building runs on the executor because sendAuctionRequest blocks on
        // programmaticNetworkInfos.get(), so the caller's thread never waits.
        executorService.execute(Runnable {
            sendAuctionRequest(
                auctionUrl, auditData, isTestSuite, userSessionTracker, trackingIDsUtils, privacyHandler,
                isChild, odtHandler, analyticsDataHolder, user
            )
        })
        // The same future given to the constructor, still pending here; callers read the outcome
        // later from it.
        return auctionResult
    }

    /**
     * Watches auctionResult for a timeout and, when one occurs, posts a TIMEOUT bus event and
     * sends an AUCTION_REQUEST_TIMEOUT analytics event.
     */
    fun scheduleTimeout(adapterTimeoutInSeconds: Int) {
        logger.log("setting up timeout of ${adapterTimeoutInSeconds}sec")
        val auctionResultFuture = auctionResult
        // The timeout length is passed in whole seconds, so a value of 0 gives no waiting time at
        // all.
        val boundFuture = FutureBinder.bind(
            auctionResultFuture,
            executorService,
            adapterTimeoutInSeconds.toLong(),
            TimeUnit.SECONDS
        )
        // The listener ignores the value and only looks at the throwable. It runs on
        // executorService, not on the thread that completes the future.
        boundFuture.addListener(SettableFuture.Listener<AuctionResult> { _, throwable ->
            val latency = clockHelper.currentTimeMillis - requestStartTime
            // A timeout may arrive either directly or wrapped as the cause of another throwable.
            // Any other failure leaves timeoutException null, so nothing is reported here.
            val timeoutException =
                throwable as? TimeoutWithUnitException ?: throwable?.cause as? TimeoutWithUnitException
            if (timeoutException != null) {
                logger.log("Auction request timed out after $adapterTimeoutInSeconds seconds")
                // No pricing is passed, so postAuctionEvent attaches no data bundle to the
                // message.
                this@AuctionAgent.postAuctionEvent(
                    placement.id,
                    AuctionFinishState.TIMEOUT,
                    null
                )
                // Timeout reporting needs the event factory and sender, which only
                // AnalyticsReporter exposes.
                val reporter = analyticsReporter as AnalyticsReporter
                val event = reporter.applyAutoRequestFlag(
                    reporter.eventFactory.create(AnalyticsEventType.AUCTION_REQUEST_TIMEOUT),
                    mediationRequest.adType,
                    mediationRequest.placementId
                )
                event.requestInfo = AnalyticsReporter.buildRequestInfo(mediationRequest)
                event.networkInfo = AdUnitNetworkInfo(adUnit.networkType)
                event.consentInfo = reporter.privacyParamsFactory.consentInfo
                // The configured timeout is recorded in seconds next to the measured latency, e.g.
                // a timeout of 10 with a start at 5000 and the listener running at 15020 gives a
                // latency of 10020.
                event.customParams["auction_request_timeout"] = adapterTimeoutInSeconds
                event.customParams["latency"] = latency
                event.customParams["fallback"] = isFallback
                reporter.eventSender.send(event, false)
            }
        }, executorService)
    }

    /**
     * Builds the request body one section at a time. Each section sits in its own runCatching and
     * is put into requestBody only as its last step, so a failing section is logged and left out
     * while the other sections are still sent.
     */
    fun sendAuctionRequest(
        auctionUrl: String,
        auditData: WaterfallAuditResult,
        isTestSuite: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIDsUtils: InstallIdProvider,
        privacyHandler: PrivacyHandler,
        isChild: Boolean,
        odtHandler: OdtIdRequester,
        dataHolder: DataHolder,
        user: IUser
    ) {
        // Completed by AuctionRequestCallback once the HTTP call finishes; its listener is
        // attached at the end of this method.
        val future = SettableFuture.create<AuctionRequestResponse>()
        // Blocks until the caller has set the programmatic network infos. The list is used for
        // pmn_bids, the test-mode check and later PMN ad resolution.
        val programmaticNetworkInfos = programmaticNetworkInfos.get()!!
        val canonicalName = Network.FYBERMARKETPLACE.canonicalName
        // The pool is locked during the lookup, so it cannot interleave with other code that also
        // synchronizes on adapterPool.
        val adapter = synchronized(adapterPool) {
            adapterPool.getNetworkAdapter(canonicalName, true)
        }
        // The marketplace adapter's auction parameters, looked up by placement id as a string,
        // supply most device, app, location and SDK values below.
        val marketplaceAdapter = adapter as MarketplaceAdapter?
        val value = marketplaceAdapter!!.marketplaceBridge
            .getAuctionParameters(
                placement.id.toString()
            )
        // The auction is counted on the session tracker before its sessions are read into
        // contextual_data further down.
        userSessionTracker.trackAuction()
        // An empty id means none is available; the body and the analytics event both test its
        // length.
        val odtId = odtHandler.odtIdProvider.getOneDtid()

        // The floor price is read only when the placement allows it. The floor_price custom
        // parameter must parse as a positive float, e.g. "1.5" gives 1.5f, while "0", "-2" or
        // "abc" give null.
        val floorPrice = if (placement.allowSetFloorPrice) {
            mediationRequest.requestOptions?.customParameters?.get("floor_price")?.toFloatOrNull()?.takeIf {
                it > 0f
            }
        } else null

        val requestBody = JSONObject()

        val clientParams = JSONObject()
        runCatching {
            // A null or negative age is left out of the body rather than sent.
            user.ageFromBirthdate?.takeIf { it >= 0 }?.let { clientParams.put("age", it) }
            // Only MALE and FEMALE are sent, as their code; any other gender value leaves the key
            // out.
            user.gender.takeIf { it == Gender.MALE || it == Gender.FEMALE }?.let {
                clientParams.put("gender", it.code)
            }
            // coppa_applies is true when either the user flag or the isChild argument is set,
            // while is_child reflects the argument alone.
            clientParams.put("coppa_applies", user.isChild || isChild)
            clientParams.put("is_child", isChild)
            // A system property can supply a distributor id for test environments; an unset or
            // empty property adds nothing.
            val portal = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal")
            if (portal != null && portal.isNotEmpty()) {
                clientParams.put("distributor_id", portal)
            }
            val advertisingIdInfo = idUtils.getAdvertisingIdInfo(500L)
            clientParams.put("bundle_id", value.bundleId)
            // Without permission to share it, every alphanumeric character of the id is zeroed out
            val advertisingId = if (privacyHandler.canShareAdvertisingId) {
                advertisingIdInfo?.advertisingId
            } else {
                // Only letters and digits are replaced, so the length and the dashes survive, e.g.
                // "ab12-cd" becomes "0000-00".
                advertisingIdInfo?.advertisingId?.let { Regex("\\p{Alnum}").replace(it, "0") }
            }
            // JSONObject.NULL keeps the key present with a JSON null; putting a plain null would
            // remove the key instead.
            clientParams.put("android_advertising_id", advertisingId ?: JSONObject.NULL)
            val appSetIdInfo = (idUtils as IdUtils).getAppSetIdInfo(500L)
            // The app set id and its scope are sent only together, and only when the id is
            // non-empty.
            if (appSetIdInfo != null && appSetIdInfo.identifier.length > 0) {
                clientParams.put("app_set_id", appSetIdInfo.identifier)
                clientParams.put("app_set_id_scope", appSetIdInfo.scope)
            }
            clientParams.put("publisher_supplied_user_id", user.rawUserId)
            clientParams.put("install_id", trackingIDsUtils.getInstallId())
            clientParams.put("sdk_session_id", trackingIDsUtils.getSessionId())
            // Test-suite requests ask the server to disable the marketplace.
            clientParams.put("disable_marketplace", isTestSuite)
            if (odtId.length > 0) {
                clientParams.put("oneDTID", odtId)
            }
            val privacy = JSONObject()
            // -1 means that no consent information is available
            val gdprConsent = ConsentConverter.toInt(
                privacyHandler.getConsentSourceForVendor(Network.FYBERMARKETPLACE.vendorId).consent
            )
            if (gdprConsent != -1) {
                // Only a converted value of 1 is sent as true; any other value except -1 is sent
                // as false.
                privacy.put("gdpr_privacy_consent", gdprConsent == 1)
            }
            // The TCF string is read from default shared preferences under the standard IAB key.
            // When it is absent the null put removes the key, so it is simply omitted.
            privacy.put(
                "gdpr_consent_string",
                privacyHandler.privacyStore.defaultPreferences.getString("IABTCF_TCString", null)
            )
            // A null US privacy string is likewise omitted by the null put.
            privacy.put("us_privacy", privacyHandler.getUsPrivacyString())
            val lgpdConsent = ConsentConverter.toInt(privacyHandler.getLgpdConsent())
            if (lgpdConsent != -1) {
                privacy.put("lgpd_privacy_consent", lgpdConsent == 1)
            }
            // The limit-ad-tracking flag from the advertising id info wins; the auction
            // parameters' flag is used only when that info is unavailable.
            val doNotTrack = advertisingIdInfo?.limitAdTracking ?: value.isLimitTrackingEnabled
            privacy.put("do_not_track", doNotTrack!!)
            clientParams.put("privacy", privacy)
            // client_params joins the body only after every field above succeeded.
            requestBody.put("client_params", clientParams)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting client params to json", it)
        }

        val sdkParams = JSONObject()
        runCatching {
            // API and protocol lists are optional and become JSON arrays only when present.
            value.supportedApis?.let { sdkParams.put("api", JSONArray(it)) }
            value.supportedProtocols?.let { sdkParams.put("protocols", JSONArray(it)) }
            requestBody.put("sdk_params", sdkParams)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting sdk params to json", it)
        }

        val deviceParams = JSONObject()
        runCatching {
            deviceParams.put("height", value.height)
            deviceParams.put("width", value.width)
            deviceParams.put("language", value.language)
            deviceParams.put("device_model", value.deviceModel)
            deviceParams.put("framework_name", Framework.framework)
            // Input languages are sent only when the auction parameters provide them.
            value.inputLanguages?.let { deviceParams.put("input_languages", JSONArray(it)) }
            requestBody.put("device_params", deviceParams)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting device params to json", it)
        }

        val locationParams = JSONObject()
        runCatching {
            // Location and carrier values come straight from the auction parameters; org.json
            // drops any that are null.
            locationParams.put("mobile_country_code", value.mobileCountryCode)
            locationParams.put("mobile_network_code", value.mobileNetworkCode)
            locationParams.put("network", value.network)
            locationParams.put("latitude_longitude", value.latitudeLongitude)
            locationParams.put("vertical_accuracy", value.verticalAccuracy)
            locationParams.put("horizontal_accuracy", value.horizontalAccuracy)
            locationParams.put("time_accuracy", value.timeAccuracy)
            locationParams.put("carrier", value.carrier)
            requestBody.put("location_params", locationParams)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting location params to json", it)
        }

        val requestParams = JSONObject()
        runCatching {
            // A system property can force demand test ads; the flag is set again further down when
            // test mode applies.
            if (System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode") == "PMN_ENABLED") {
                requestParams.put("demand_test_ad", true)
            }
            requestParams.put("version", "2.2.0-fairbid-android-3.68.1")
            // secure is 0 when cleartext traffic is permitted and 1 otherwise.
            requestParams.put("secure", if (FairBidHttpUtils.isCleartextPermitted()) 0 else 1)
            requestParams.put("supported_types_bitwise", value.supportedTypesBitwise)
            // The mediation request id ties the auction to the request that started it.
            requestParams.put("ad_request_id", mediationRequest.requestId)
            requestBody.put("request_params", requestParams)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting client params to json", it)
        }

        val placementId = placement.id
        val unitId = adUnit.id
        val unitParams = JSONObject()
        runCatching {
            unitParams.put("app_version", value.appVersion)
            unitParams.put("placement_id", placementId)
            unitParams.put("unit_id", unitId)
            requestBody.put("unit_params", unitParams)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting unit params to json", it)
        }

        // The constructor's map is never changed; adding the timestamp builds a new map that holds
        // the extra entry.
        var auctionExchangeData = exchangeData
        val sdkInitTimestamp = (dataHolder as AnalyticsDataHolder).sdkInitTimestamp
        val mediationAuctionData = JSONObject()
        runCatching {
            mediationAuctionData.put("mediation_bids", AuctionRequestBody.mediationBidsToJson(auditData))
            mediationAuctionData.put("pmn_bids", AuctionRequestBody.programmaticBidsToJson(programmaticNetworkInfos))
            if (sdkInitTimestamp > 0L) {
                // The SDK init timestamp is added only when the data holder has one, and it is
                // sent as a Long.
                auctionExchangeData = auctionExchangeData + ("sdk_init_timestamp" to sdkInitTimestamp.toLong())
            }
            // The map is wrapped as a JSON object under exchange_data.
            mediationAuctionData.put("exchange_data", JSONObject(auctionExchangeData))
            // The floor price is added only when it is positive, matching the filter applied when
            // it was parsed.
            if (floorPrice != null) {
                floorPrice.takeIf { it > 0.0 }?.let {
                    mediationAuctionData.put("publisher_floor_price", it)
                }
            }
            requestBody.put("mediation_auction_data", mediationAuctionData)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting mediation auction data to json", it)
        }

        val adType = placement.adType
        val currentTimeMillis = clockHelper.currentTimeMillis
        val contextualData = JSONObject()
        runCatching {
            // User session data is computed for this placement's ad type at the current clock
            // time.
            contextualData.put(
                "user_sessions",
                AuctionRequestBody.sessionStatesToJson(userSessionTracker, adType, currentTimeMillis)
            )
            requestBody.put("contextual_data", contextualData)
        }.exceptionOrNull()?.let {
            Logger.error("AuctionRequestBody - Error when converting contextual data to json", it)
        }

        // The marketplace entry is put outside runCatching, so only a JSONException is caught; a
        // null entry removes the key.
        val marketplaceEntry = value.marketplaceEntry
        try {
            requestBody.put("marketplace_sdk_params", marketplaceEntry)
        } catch (e: JSONException) {
            Logger.error("AuctionRequestBody - Error when adding Marketplace SDK params to json", e)
        }

        // Demand test ads are requested when the constructor flag is set or any programmatic
        // network reports test mode.
        val hasTestModeNetwork = programmaticNetworkInfos.any { it.isTestModeOn }
        if (isDemandTestMode || hasTestModeNetwork) {
            try {
                // The existing request_params object is reused so its keys are kept; if that
                // section failed earlier, a fresh object holding only the test flag is used.
                val testRequestParams = requestBody.opt("request_params") as JSONObject? ?: JSONObject()
                testRequestParams.put("demand_test_ad", true)
                requestBody.put("request_params", testRequestParams)
            } catch (e: JSONException) {
                Logger.error("AuctionRequestBody - Error when converting request params to json", e)
            }
        }

        val postBodyProvider = JsonPostBodyProvider(requestBody)
        var url: String? = auctionUrl
        // A non-empty system property replaces the auction URL passed in.
        val endpointOverride = System.getProperty("fairbid.exchange.endpoint")
        if (!TextUtils.isEmpty(endpointOverride)) {
            url = endpointOverride
        }
        val callback = AuctionRequestCallback(future)
        logger.log(
            "Requesting " + placement.adType.toString().lowercase(Locale.ROOT) + " from Fyber Marketplace - " + url
        )

        // Time from the waterfall audit to the auction start, e.g. an audit at 2000 and a start at
        // 2300 give 300.
        val latency = requestStartTime - auditData.endTimeMillis
        val reporter = analyticsReporter as AnalyticsReporter
        // Without a network result from the audit, the event carries only the audit's ad unit type.
        var adUnitData: NetworkInfo = AdUnitNetworkInfo(auditData.adUnit.networkType)
        val networkResult = auditData.networkResult
        if (networkResult != null) {
            val networkModel = networkResult.networkModel
            // -1 means that the network model has no external id
            val externalId: Int? = networkModel.externalId.takeIf { it != -1 }
            // The instance index is dropped only for index 0 on a traditional model, e.g. index 0
            // of a traditional model gives null, while index 2 gives 2.
            val indexedModel =
                if (networkModel.instanceIndex == 0 && networkModel.type != NetworkModelType.NON_TRADITIONAL) {
                    null
                } else {
                    networkModel
                }
            adUnitData = NetworkModelInfo(
                networkModel.networkType,
                networkModel.name,
                networkModel.instanceId,
                indexedModel?.instanceIndex,
                externalId
            )
        }
        val event = reporter.applyAutoRequestFlag(
            reporter.eventFactory.create(AnalyticsEventType.AUCTION_REQUEST),
            placement.adType,
            placement.id
        )
        event.requestInfo = AnalyticsReporter.buildRequestInfo(mediationRequest)
        event.networkInfo = adUnitData
        event.consentInfo = reporter.privacyParamsFactory.consentInfo
        event.customParams["latency"] = latency
        event.customParams["fast_first_request"] = mediationRequest.isFastFirstRequest
        event.customParams["fallback"] = isFallback
        // ecpm is null when the audit has no network result.
        event.customParams["ecpm"] = auditData.networkResult?.pricingValue
        // Only whether an ODT id exists is reported, never the id itself.
        event.customParams["one_dtid"] = odtId.length > 0
        event.customParams["floor_price"] = floorPrice?.takeIf { it > 0f }
        reporter.eventSender.send(event, false)

        // The user agent comes from the same marketplace auction parameters used for the body.
        val userAgentProvider = DefaultUserAgentProvider(marketplaceAdapter.marketplaceBridge)
        // Fallback auctions carry an extra header so the server can tell them apart.
        val headers = if (isFallback) {
            mapOf("X-FairBid-Fallback" to "true")
        } else {
            emptyMap()
        }
        // The connection is triggered on the executor, so this method returns before the response
        // arrives.
        HttpClient.createHttpConnectionBuilder<JSONObject>(url!!).withResponseHandler(callback)
            .withPostBodyProvider(postBodyProvider).withUserAgentProvider(userAgentProvider).withHeaders(headers)
            .build().trigger(executorService)
        // The response listener also runs on executorService and receives the programmatic infos
        // already read, so resolvePmnAd does not have to block on them again.
        future.addListener(SettableFuture.Listener<AuctionRequestResponse> { auctionRequestResponse, throwable ->
            handleAuctionResponse(
                callback,
                programmaticNetworkInfos,
                auctionRequestResponse,
                throwable
            )
        }, executorService)
    }

    /**
     * Settles auctionResult from the HTTP outcome. The response branch and the throwable branch
     * are checked separately, and a final check reports the case where both are null.
     */
    private fun handleAuctionResponse(
        auctionRequestCallback: AuctionRequestCallback,
        strings: List<ProgrammaticNetworkInfo>,
        auctionRequestResponse: AuctionRequestResponse?,
        throwable: Throwable?
    ) {
        // The auction may already be settled by other means; returning keeps a late response from
        // overwriting it or reporting twice.
        if (auctionResult.isDone) {
            return
        }
        val requestFinishTime = clockHelper.currentTimeMillis
        // Clock difference from requestStartTime, used in the success and parse-error reports.
        val loadTime = requestFinishTime - requestStartTime

        // Any HTTP response counts as a successful request for analytics, including 204 and empty
        // bodies.
        if (auctionRequestResponse != null) {
            (analyticsReporter as AnalyticsReporter).reportAuctionResponseSuccess(
                mediationRequest,
                adUnit,
                loadTime,
                auctionRequestResponse.statusCode,
                isFallback
            )
            // 204 means no fill. It completes the future with a NoFillAuctionResult value rather
            // than an exception.
            if (auctionRequestResponse.statusCode == 204) {
                postAuctionEvent(placement.id, AuctionFinishState.NO_FILL, null)
                logger.log("Request success - returned `no fill` response - 204")
                val reporter = analyticsReporter as AnalyticsReporter
                val event = reporter.applyAutoRequestFlag(
                    reporter.eventFactory.create(AnalyticsEventType.AUCTION_NO_FILL),
                    placement.adType,
                    placement.id
                )
                event.requestInfo = AnalyticsReporter.buildRequestInfo(mediationRequest)
                event.networkInfo = AdUnitNetworkInfo(adUnit.networkType)
                event.consentInfo = reporter.privacyParamsFactory.consentInfo
                event.customParams["fallback"] = isFallback
                reporter.eventSender.send(event, false)
                auctionResult.set(NoFillAuctionResult(requestStartTime, requestFinishTime))
            } else {
                // length() counts JSON keys, so an empty object goes to the invalid-response
                // branch below.
                if (auctionRequestResponse.response.length() > 0) {
                    logger.logFormatted(
                        "Request success - returned status code -> %d - response -> %s",
                        auctionRequestResponse.statusCode,
                        auctionRequestResponse.response.toString()
                    )
                    val response = auctionRequestResponse.response
                    val headers = auctionRequestResponse.headers
                    val adTypeHeader = headers["X-IA-Ad-Type"]
                    // A missing, empty or non-numeric header gives null, which falls into
                    // DemandSourceType.UNKNOWN.
                    val adTypeCode: Int? = if (adTypeHeader != null && adTypeHeader.isNotEmpty()) {
                        try {
                            adTypeHeader.toInt()
                        } catch (e: NumberFormatException) {
                            null
                        }
                    } else {
                        null
                    }
                    // The ad type header tells which demand source filled the auction
                    val demandSourceType = when (adTypeCode) {
                        4, 6, 8, 10, 15 -> DemandSourceType.DTX
                        11 -> DemandSourceType.PMN
                        14 -> DemandSourceType.TMN
                        else -> DemandSourceType.UNKNOWN
                    }
                    // A missing or non-numeric session timeout header gives null.
                    val sessionTimeout = headers["X-IA-SESSION-TIMEOUT"]?.toLongOrNull()
                    // optString returns an empty string for missing keys, so absent tracking URLs
                    // are empty rather than null.
                    val trackingUrls = TrackingUrls(
                        response.optString("impression"),
                        response.optString("click"),
                        response.optString("completion")
                    )
                    // Pricing comes from the auction object and defaults to 0.0 when the object or
                    // the key is missing.
                    val pricingValue = Utils.getJSONEntryOrEmpty(response, "auction").optDouble("pricing_value", 0.0)
                    // TMN responses carry only tracking, pricing and headers, with no markup or ad
                    // flag.
                    val data: AuctionData = if (demandSourceType == DemandSourceType.TMN) {
                        TmnAuctionResponse(
                            trackingUrls,
                            pricingValue,
                            headers,
                            sessionTimeout,
                            clockHelper.currentTimeMillis
                        )
                    } else {
                        // hasAd tests only whether the key exists; markup defaults to an empty
                        // string.
                        val hasAd = response.has("ad")
                        val auction = response.optJSONObject("auction")
                        val markup = Utils.getJSONEntryOrEmpty(response, "ad").optString("markup", "")
                        if (demandSourceType == DemandSourceType.DTX) {
                            AuctionResponse(
                                trackingUrls,
                                headers["X-IA-Adomain"],
                                headers["X-IA-Creative-ID"],
                                headers["X-IA-Campaign-ID"],
                                headers["X-IA-AdNetwork"],
                                pricingValue,
                                hasAd,
                                auction,
                                markup,
                                headers,
                                sessionTimeout,
                                clockHelper.currentTimeMillis
                            )
                        } else if (demandSourceType == DemandSourceType.PMN) {
                            ProgrammaticAdResponse(
                                trackingUrls,
                                Utils.getJSONEntryOrEmpty(response, "pmn"),
                                pricingValue,
                                hasAd,
                                auction,
                                markup,
                                headers,
                                sessionTimeout,
                                clockHelper.currentTimeMillis
                            )
                        } else {
                            UnknownAuctionResponse(clockHelper.currentTimeMillis)
                        }
                    }
                    // Each response type decides its own validity. An invalid one posts ERROR with
                    // its pricing, reports by demand source and fails the future with the
                    // validation message.
                    val auctionStateError = data.validate()
                    if (!auctionStateError.isValid) {
                        postAuctionEvent(
                            placement.id,
                            AuctionFinishState.ERROR,
                            data.price
                        )
                        val type = data.demandSourceType
                        val validationState = data.validate()
                        when (type) {
                            DemandSourceType.PMN -> (analyticsReporter as AnalyticsReporter).reportPmnResponseFailure(
                                placement,
                                adUnit,
                                mediationRequest,
                                data,
                                validationState.errorMessage
                            )

                            // Invalid TMN responses send no analytics report, but the future still
                            // fails below.
                            DemandSourceType.TMN -> {}

                            DemandSourceType.DTX -> (analyticsReporter as AnalyticsReporter).reportAuctionFmpResponseFailure(
                                placement,
                                adUnit,
                                mediationRequest,
                                data,
                                validationState.errorMessage,
                                isFallback
                            )

                            DemandSourceType.UNKNOWN ->
                                (analyticsReporter as AnalyticsReporter).reportAuctionInvalidResponse(
                                    placement,
                                    adUnit,
                                    mediationRequest
                                )
                        }
                        auctionResult.setException(AuctionFailureException(auctionStateError.errorMessage))
                    } else {
                        // FILL is posted before the result is built, so it is sent even when PMN
                        // resolution fails afterwards.
                        val responseFinishTime = clockHelper.currentTimeMillis
                        postAuctionEvent(
                            placement.id,
                            AuctionFinishState.FILL,
                            data.price
                        )
                        // TMN fills report AUCTION_TMN_FILL_RESPONSE and yield a
                        // TrackedAuctionResult keyed by the response's auction id.
                        if (data is TmnAuctionResponse) {
                            val reporter = analyticsReporter as AnalyticsReporter
                            val event = reporter.applyAutoRequestFlag(
                                reporter.eventFactory.create(AnalyticsEventType.AUCTION_TMN_FILL_RESPONSE),
                                placement.adType,
                                placement.id
                            )
                            event.requestInfo = AnalyticsReporter.buildRequestInfo(mediationRequest)
                            event.networkInfo = AdUnitNetworkInfo(adUnit.networkType)
                            event.consentInfo = reporter.privacyParamsFactory.consentInfo
                            reporter.eventSender.send(event, false)
                            auctionResult.set(
                                TrackedAuctionResult(
                                    data.trackingUrls,
                                    requestStartTime,
                                    responseFinishTime,
                                    data
                                )
                            )
                        } else if (data is ProgrammaticAdResponse) {
                            try {
                                // Resolution matches the response to one of the infos. An
                                // AdapterException2 is reported as a PMN load error and fails the
                                // future.
                                val adNetworkModelPair = resolvePmnAd(data, strings)
                                auctionResult.set(
                                    PmnAdData(
                                        adNetworkModelPair.first,
                                        adNetworkModelPair.second,
                                        requestStartTime,
                                        responseFinishTime,
                                        data
                                    )
                                )
                            } catch (exception: AdapterException2) {
                                val reason = exception.reason
                                (analyticsReporter as AnalyticsReporter).reportPmnResponseFailure(
                                    placement,
                                    adUnit,
                                    mediationRequest,
                                    data,
                                    reason
                                )
                                auctionResult.setException(exception)
                            }
                        } else if (data is AuctionResponse) {
                            // Marketplace fills keep the raw response, headers and markup for the
                            // later ad load.
                            val bundlesObject = MarketplaceAuctionResponse(
                                auctionRequestResponse.response,
                                auctionRequestResponse.headers,
                                data.markup
                            )
                            auctionResult.set(
                                MarketplaceAuctionResult(
                                    bundlesObject,
                                    requestStartTime,
                                    responseFinishTime,
                                    data
                                )
                            )
                        }
                    }
                } else {
                    (analyticsReporter as AnalyticsReporter).reportAuctionInvalidResponse(
                        placement,
                        adUnit,
                        mediationRequest
                    )
                    // An empty body fails the future with the callback's message, or an empty
                    // message when it has none.
                    logger.logFormatted(
                        "Request finish - returned status code -> %s - empty response",
                        auctionRequestResponse.statusCode
                    )
                    val msg = auctionRequestCallback.message
                    val emptyResponse = AuctionException(msg ?: "")
                    auctionResult.setException(emptyResponse)
                }
            }
        }

        // Transport or parsing failures arrive here, independent of the response branch above.
        if (throwable != null) {
            logger.logFormatted(
                "Auction - exception performing the request %s",
                throwable.localizedMessage
            )
            // Reporting runs only when setException says it completed the future, so a result set
            // elsewhere is never reported a second time.
            if (auctionResult.setException(ExceptionMapper.map(throwable))) {
                postAuctionEvent(placement.id, AuctionFinishState.ERROR, null)
                // The cause chooses the report: a response exception reports its own demand
                // source, a body parse error reports its status as a success and then an invalid
                // response, and anything else uses the callback's demand source.
                val responseError = throwable.cause
                if (responseError is AuctionResponseException) {
                    val demandSourceType = responseError.demandSourceType
                    (analyticsReporter as AnalyticsReporter).reportAuctionResponseError(
                        placement,
                        adUnit,
                        mediationRequest,
                        requestStartTime,
                        demandSourceType,
                        responseError.message ?: "",
                        isFallback
                    )
                } else if (responseError is AuctionBodyParseException) {
                    (analyticsReporter as AnalyticsReporter).reportAuctionResponseSuccess(
                        mediationRequest,
                        adUnit,
                        loadTime,
                        responseError.statusCode,
                        isFallback
                    )
                    (analyticsReporter as AnalyticsReporter).reportAuctionInvalidResponse(
                        placement,
                        adUnit,
                        mediationRequest
                    )
                } else {
                    (analyticsReporter as AnalyticsReporter).reportAuctionResponseError(
                        placement,
                        adUnit,
                        mediationRequest,
                        requestStartTime,
                        auctionRequestCallback.demandSourceType,
                        throwable.message ?: "",
                        isFallback
                    )
                }
            }
        }

        // With neither a response nor a throwable, only an error report is sent and auctionResult
        // is not completed here.
        if (auctionRequestResponse == null && throwable == null) {
            (analyticsReporter as AnalyticsReporter).reportAuctionResponseError(
                placement,
                adUnit,
                mediationRequest,
                requestStartTime,
                auctionRequestCallback.demandSourceType,
                auctionRequestCallback.message!!,
                isFallback
            )
        }
    }

    /**
     * Posts an auction-finished message to the main-thread event bus, but only when something
     * listens for that message code. arg1 carries the placement id, arg2 is 1 for fallback
     * auctions and 0 otherwise, obj holds the finish state, and a pricing value, when given,
     * travels in a bundle under auctionPricingValue.
     */
    fun postAuctionEvent(placementId: Int, obj: AuctionFinishState?, pricing: Double?) {
        if (EventBus.hasReceivers(18)) {
            val eventBusMainThread = EventBus.eventBusMainThread
            val message = eventBusMainThread.obtainMessage(18)
            message.arg1 = placementId
            message.arg2 = if (isFallback) 1 else 0
            message.obj = obj
            if (pricing != null) {
                val bundle = Bundle()
                bundle.putDouble("auctionPricingValue", pricing)
                message.data = bundle
            }
            eventBusMainThread.sendMessage(message)
        }
    }

    companion object {
        /**
         * Joins the ad type, placement name and message with " - ", e.g. a placement named main
         * gives "<adType> - main - go".
         */
        fun buildLogMessage(c: AuctionAgent, message: String): String {
            return (c.placement.adType.toString() + " - " + c.placement.name + " - "
                    + message)
        }

        /**
         * Finds the first programmatic network info whose programmaticName equals the response's,
         * so duplicate names resolve to the earliest entry. It returns a PMNAd built from that
         * network's name, the markup, the price and the form factor, paired with the info's
         * network model.
         */
        fun resolvePmnAd(
            responseData: ProgrammaticAdResponse,
            strings: List<ProgrammaticNetworkInfo>
        ): Pair<PMNAd, NetworkModel> {
            val params = responseData.pmnEntry
            val pmnId = responseData.pmnId
            val info =
                strings.firstOrNull { programmaticNetworkInfo -> programmaticNetworkInfo.programmaticName == pmnId }
            if (info != null) {
                val networkName = info.networkName
                val markup = responseData.markup
                // The form_factor field maps "phone" and "tablet" to their values; a missing or
                // any other value gives UNKNOWN.
                return Pair(
                    PMNAd(
                        networkName,
                        markup,
                        responseData.price,
                        when (params.optString("form_factor")) {
                            "phone" -> AdFormFactor.PHONE
                            "tablet" -> AdFormFactor.TABLET
                            else -> AdFormFactor.UNKNOWN
                        }
                    ), info.networkModel
                )
            }
            // With no matching network, this logs the missing identifier and throws, and
            // handleAuctionResponse turns that into a failed auction.
            Logger.debug("There is no programmatic network whose identifier is '$pmnId'")
            throw ProgrammaticNotFoundException()
        }
    }
}
