/*
 * Pairs a price with the future of the fetch it belongs to.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

abstract class PricedFuture(
    val price: Double,
    val fetchFuture: SettableFuture<DisplayableFetchResult>
)
