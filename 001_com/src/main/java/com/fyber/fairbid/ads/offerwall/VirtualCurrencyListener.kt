/*
 * The answers to a virtual currency request: the coins earned since the last request, or the
 * error.
 */
package com.fyber.fairbid.ads.offerwall

interface VirtualCurrencyListener {
    fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse)

    fun onVirtualCurrencyError(error: VirtualCurrencyErrorResponse)
}
