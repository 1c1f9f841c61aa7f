/*
 * What an app gives OfferWall.start to use virtual currency: the security token of its
 * currency server and the listener that receives the currency answers.
 */
package com.fyber.fairbid.internal

import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener

class VirtualCurrencySettings(
    val token: String,
    val virtualCurrencyListener: VirtualCurrencyListener
)
