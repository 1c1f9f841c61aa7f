/*
 * Turns offer wall lifecycle callbacks into analytics events. Each report method creates an event
 * for its SdkEventCode, fills in params and, for show events, requestInfo with the request UUID
 * and app id, then passes it to EventDispatcher.dispatch with blockingEventSender. Methods that
 * take a startTime compute latency as the current clock reading minus it, so callers must take
 * startTime from the same millisecond clock. onSdkStarted differs: it sends the SDK start event
 * and then runs the ANR check.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent

internal open class OfferWallEventReporter(
    private val sdkStartReporter: SdkStartEventTracker,
    private val eventFactory: AdEventFactory,
    private val blockingEventSender: BlockingEventSender,
    private val clockHelper: Utils.ClockHelper,
    private val anrReporter: AnrReporter
) : OfferWallTracker {

    override fun onSdkStarted() {
        sdkStartReporter.sendSdkStartEvent()
        // The ANR check runs only after the start event has been handed to the tracker, and with a
        // null argument.
        anrReporter.checkForAnrs(null)
    }

    override fun reportPrivacyConsent(privacyConsent: OfferWallPrivacyConsent) {
        eventFactory.create(SdkEventCode.OFFER_WALL_PRIVACY_CONSENT).also {
            // Only the privacy standard is recorded from the consent object.
            it.params["privacy_standard"] = privacyConsent.privacyStandard
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportShowRequested(showOptions: ShowOptions, appId: String?, forceRefresh: Boolean) {
        eventFactory.create(SdkEventCode.OFFER_WALL_SHOW).also {
            it.params["close_on_redirect"] = showOptions.closeOnRedirect
            // Records only whether custom parameters were given, not their values, and a null map
            // and an empty map both give false.
            it.params["custom_parameters"] = !showOptions.customParams.isNullOrEmpty()
            // The forceRefresh flag is stored under the one_dtid key.
            it.params["one_dtid"] = forceRefresh
            // No request UUID exists yet at request time, so it stays null here, while the
            // success, failure and close events carry one.
            it.requestInfo = OfferWallEventData(null, appId)
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportShowSuccess(startTime: Long, showOptions: ShowOptions, appId: String?, requestUUID: String) {
        // For example, with startTime 1000 and a clock reading of 1350, latency is 350.
        val latency = clockHelper.currentTimeMillis - startTime
        eventFactory.create(SdkEventCode.OFFER_WALL_SHOW_SUCCESS).also {
            it.requestInfo = OfferWallEventData(requestUUID, appId)
            it.params["latency"] = latency
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportShowFailure(startTime: Long, showOptions: ShowOptions, appId: String?, requestUUID: String,
                                   ofwError: OfferWallError
    ) {
        val latency = clockHelper.currentTimeMillis - startTime
        eventFactory.create(SdkEventCode.OFFER_WALL_SHOW_FAILURE).also {
            it.requestInfo = OfferWallEventData(requestUUID, appId)
            it.params["latency"] = latency
            // The error object is stored as is, next to the latency of the failed attempt.
            it.params["ofw_error"] = ofwError
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportShowClosed(startTime: Long, showOptions: ShowOptions, appId: String?, requestUUID: String) {
        // This is measured from the caller's startTime, so for a close it covers the whole time
        // since that start.
        val latency = clockHelper.currentTimeMillis - startTime
        eventFactory.create(SdkEventCode.OFFER_WALL_CLOSE).also {
            it.requestInfo = OfferWallEventData(requestUUID, appId)
            it.params["latency"] = latency
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportVcsRequest(vcsRequestParams: VirtualCurrencyRequestOptions) {
        eventFactory.create(SdkEventCode.OFFER_WALL_VCS_REQUEST).also {
            // The request's currency id and toast flag are recorded before any response is known.
            it.params["currency_id"] = vcsRequestParams.currencyId
            it.params["toast_on_reward"] = vcsRequestParams.toastOnReward
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportVcsSuccess(startTime: Long, response: VirtualCurrencySuccessfulResponse) {
        val latency = clockHelper.currentTimeMillis - startTime
        eventFactory.create(SdkEventCode.OFFER_WALL_VCS_REQUEST_SUCCESSFUL).also {
            it.params["currency_id"] = response.currencyId
            it.params["transaction_id"] = response.latestTransactionId
            // The amount comes from deltaOfCoins in the response.
            it.params["amount"] = response.deltaOfCoins
            it.params["latency"] = latency
            it.params["is_default"] = response.isDefault
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun reportVcsFailure(startTime: Long, response: VirtualCurrencyErrorResponse) {
        val latency = clockHelper.currentTimeMillis - startTime
        eventFactory.create(SdkEventCode.OFFER_WALL_VCS_REQUEST_FAILURE).also {
            it.params["currency_id"] = response.currencyId
            // Both the server's message and the error object are sent, so either may explain the
            // failure.
            it.params["error_message"] = response.serverErrorMessage
            it.params["latency"] = latency
            it.params["ofw_error"] = response.error
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }
}
