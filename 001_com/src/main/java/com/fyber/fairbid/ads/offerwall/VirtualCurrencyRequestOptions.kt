/*
 * Options of a virtual currency request: whether the user sees a toast when coins arrive, and
 * which currency to ask for (null for the app's default currency).
 */
package com.fyber.fairbid.ads.offerwall

data class VirtualCurrencyRequestOptions @JvmOverloads constructor(
    val toastOnReward: Boolean = true,
    val currencyId: String? = null
)
