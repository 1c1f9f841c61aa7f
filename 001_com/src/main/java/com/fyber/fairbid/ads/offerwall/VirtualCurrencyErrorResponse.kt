/*
 * A failed virtual currency request: the error, the server's message if any, and the currency
 * that was asked for.
 */
package com.fyber.fairbid.ads.offerwall

data class VirtualCurrencyErrorResponse(
    val error: OfferWallError,
    val serverErrorMessage: String?,
    val currencyId: String?
)
