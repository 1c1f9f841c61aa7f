/*
 * Resolves an encoded price point through the adapter's table, yielding -1.0 when the key is
 * unknown.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.mediation.adapter.amazon.AmazonAdapter

class AmazonPricePointLookup(private val adapter: AmazonAdapter) : (String) -> Double {

    override fun invoke(encodedPricePoint: String): Double =
        adapter.pricePoints[encodedPricePoint] ?: -1.0

}
