/*
 * Pairs a price with the future of the fetch it belongs to.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture

abstract class PricedFuture(
    val price: Double,
    val fetchFuture: SettableFuture<*>
)
