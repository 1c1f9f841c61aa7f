/*
 * A successful virtual currency answer: the coins earned since the previous request, the id of
 * the latest transaction, and which currency (and whether it is the app's default one).
 */
package com.fyber.fairbid.ads.offerwall

data class VirtualCurrencySuccessfulResponse(
    val deltaOfCoins: Double,
    val latestTransactionId: String,
    val currencyId: String,
    val currencyName: String,
    val isDefault: Boolean
)
