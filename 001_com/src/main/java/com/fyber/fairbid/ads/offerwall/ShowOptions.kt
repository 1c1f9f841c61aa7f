/*
 * Options of an offer wall show: whether the wall closes when the user is sent on to an offer,
 * and custom parameters added to the offer wall request.
 */
package com.fyber.fairbid.ads.offerwall

data class ShowOptions @JvmOverloads constructor(
    val closeOnRedirect: Boolean = false,
    val customParams: Map<String, String>? = null
)
