/*
 * Converts the results of a virtual currency request into the public offer-wall response types and
 * passes them on. Both failure paths map an error code to an OfferWallError and pass the result to
 * listenerHolder.reportError, tagged with the currency id from the request options. Success goes
 * straight to the listener held by listenerHolder. An analytics event with the request latency
 * follows only when that listener is present.
 */
package com.fyber.fairbid

import com.fyber.currency.VirtualCurrencyResponse
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.requesters.RequestError
import com.fyber.requesters.VirtualCurrencyCallback

/**
 * Transforms data model coming from the virtual currency requester to data model expected by our public
 * API.
 */
internal class VirtualCurrencyRequestCallback(
    private val options: VirtualCurrencyRequestOptions,
    private val listenerHolder: VcsErrorReporter
) :
    VirtualCurrencyCallback {

    override fun onError(response: com.fyber.currency.VirtualCurrencyErrorResponse) {
        // Any error type other than the three listed becomes UNKNOWN_ERROR.
        val offerWallError = when (response.error) {
            com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType.SIGNATURE_ERROR ->
                OfferWallError.INVALID_VIRTUAL_CURRENCY_RESPONSE_SIGNATURE

            com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType.RESPONSE_ERROR ->
                OfferWallError.INVALID_VIRTUAL_CURRENCY_RESPONSE

            com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType.SERVER_ERROR ->
                OfferWallError.VIRTUAL_CURRENCY_SERVER_RETURNED_ERROR

            else -> OfferWallError.UNKNOWN_ERROR
        }

        // The currency id comes from the request options, not the response, so the error is
        // reported against the currency that was asked for.
        val vc = VirtualCurrencyErrorResponse(
            offerWallError,
            response.errorMessage,
            options.currencyId
        )
        listenerHolder.reportError(vc)
    }

    override fun onRequestError(error: RequestError?) {
        // A null error falls through to else, giving UNKNOWN_ERROR with a null description.
        val offerWallError = when (error) {
            RequestError.DEVICE_NOT_SUPPORTED -> OfferWallError.DEVICE_NOT_SUPPORTED
            RequestError.CONNECTION_ERROR -> OfferWallError.CONNECTION_ERROR
            RequestError.SDK_NOT_STARTED -> OfferWallError.SDK_NOT_STARTED
            RequestError.NULL_CONTEXT_REFERENCE -> OfferWallError.NULL_CONTEXT_REFERENCE
            RequestError.SECURITY_TOKEN_NOT_PROVIDED -> OfferWallError.SECURITY_TOKEN_NOT_PROVIDED
            RequestError.UNKNOWN_ERROR -> OfferWallError.UNKNOWN_ERROR
            else -> OfferWallError.UNKNOWN_ERROR
        }
        val vc = VirtualCurrencyErrorResponse(
            offerWallError,
            error?.description,
            options.currencyId
        )
        listenerHolder.reportError(vc)
    }

    override fun onSuccess(response: VirtualCurrencyResponse) {
        val vc = VirtualCurrencySuccessfulResponse(
            response.deltaOfCoins,
            response.latestTransactionId,
            response.currencyId,
            response.currencyName,
            response.isDefault
        )

        // With no listener present, the success is dropped and no analytics event is sent.
        val listener: VirtualCurrencyListener? = listenerHolder.vcsListener.get()
        if (listener != null) {
            listener.onVirtualCurrencySuccess(vc)
            val eventReporter = listenerHolder.analyticsReporter as OfferWallAnalyticsReporter
            // Measured from the stored request timestamp to now; for example, a request at 1200 ms
            // answered at 1500 ms gives 300.
            val latency = eventReporter.clockHelper.getCurrentTimeMillis() - listenerHolder.startTimeMillis
            val event = eventReporter.eventFactory.createEvent(AnalyticsEventType.OFFER_WALL_VCS_REQUEST_SUCCESSFUL)
            // Details come from the converted response, so currency_id here is the one returned in
            // the response.
            event.details["currency_id"] = vc.currencyId
            event.details["transaction_id"] = vc.latestTransactionId
            event.details["amount"] = vc.deltaOfCoins
            event.details["latency"] = latency
            event.details["is_default"] = vc.isDefault
            eventReporter.blockingEventSender.sendEvent(event, false)
        }
    }
}
