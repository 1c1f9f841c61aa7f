/*
 * Translates virtual currency callbacks from the offer wall requester into FairBid response types
 * and forwards them to the listener held in callbackHolder. Each of the three paths first builds a
 * FairBid response. Then, only if vcsListener.get() yields a listener, it notifies that listener
 * and passes the response with the stored start time to the analytics reporter. When get() yields
 * null, nothing is delivered and nothing is reported.
 */
package com.fyber.fairbid

import com.fyber.currency.VirtualCurrencyResponse
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.requesters.RequestError
import com.fyber.requesters.VirtualCurrencyCallback

internal class VirtualCurrencyCallbackAdapter(
    private val requestOptions: VirtualCurrencyRequestOptions,
    private val callbackHolder: VirtualCurrencyListenerHolder
) : VirtualCurrencyCallback {

    /**
     * error may be null. In that case the when falls to UNKNOWN_ERROR and the description is null
     * as well.
     */
    override fun onRequestError(error: RequestError?) {
        val errorResponse = VirtualCurrencyErrorResponse(
            when (error) {
                RequestError.DEVICE_NOT_SUPPORTED -> OfferWallError.DEVICE_NOT_SUPPORTED
                RequestError.CONNECTION_ERROR -> OfferWallError.CONNECTION_ERROR
                RequestError.SDK_NOT_STARTED -> OfferWallError.SDK_NOT_STARTED
                RequestError.NULL_CONTEXT_REFERENCE -> OfferWallError.NULL_CONTEXT_REFERENCE
                RequestError.SECURITY_TOKEN_NOT_PROVIDED ->
                    OfferWallError.SECURITY_TOKEN_NOT_PROVIDED
                // Any RequestError value not listed goes to the else branch and maps the same way
                // as UNKNOWN.
                RequestError.UNKNOWN -> OfferWallError.UNKNOWN_ERROR
                else -> OfferWallError.UNKNOWN_ERROR
            },
            error?.description,
            requestOptions.currencyId
        )

        callbackHolder.vcsListener.get()?.apply {
            onVirtualCurrencyError(errorResponse)
            callbackHolder.analyticsReporter.a(callbackHolder.startTimeMillis, errorResponse)
        }
    }

    override fun onError(response: com.fyber.currency.VirtualCurrencyErrorResponse) {
        // The three server-side error types map one to one. Any other type becomes UNKNOWN_ERROR.
        val error = when (response.error) {
            com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType.INVALID_RESPONSE -> {
                OfferWallError.INVALID_VIRTUAL_CURRENCY_RESPONSE
            }
            com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType.INVALID_RESPONSE_SIGNATURE -> {
                OfferWallError.INVALID_VIRTUAL_CURRENCY_RESPONSE_SIGNATURE
            }
            com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType.SERVER_RETURNED_ERROR -> {
                OfferWallError.VIRTUAL_CURRENCY_SERVER_RETURNED_ERROR
            }
            else -> OfferWallError.UNKNOWN_ERROR
        }

        // The currency id comes from the request options, not from the server response.
        val fairBidErrorResponse = VirtualCurrencyErrorResponse(
            error,
            response.errorMessage,
            requestOptions.currencyId
        )

        callbackHolder.vcsListener.get()?.apply {
            onVirtualCurrencyError(fairBidErrorResponse)
            callbackHolder.analyticsReporter.a(callbackHolder.startTimeMillis, fairBidErrorResponse)
        }
    }

    override fun onSuccess(response: VirtualCurrencyResponse) {
        // Fields are copied one to one. Unlike the error paths, the currency id here comes from
        // the server response rather than from requestOptions.
        val fairBidResponse = VirtualCurrencySuccessfulResponse(
            response.deltaOfCoins,
            response.latestTransactionId,
            response.currencyId,
            response.currencyName,
            response.isDefault
        )

        callbackHolder.vcsListener.get()?.apply {
            onVirtualCurrencySuccess(fairBidResponse)
            callbackHolder.analyticsReporter.a(callbackHolder.startTimeMillis, fairBidResponse)
        }
    }
}
