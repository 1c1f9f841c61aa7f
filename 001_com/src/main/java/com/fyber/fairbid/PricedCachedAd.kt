/*
 * A cached ad bought at a bid price: the price as the bid carried it and scaled to the currency
 * unit (divided by 1000).
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.CachedAd

interface PricedCachedAd : CachedAd {
    fun getPrice(): Double

    fun getScaledPrice(): Double
}
