/*
 * The Amazon adapters a bid loader creates share PricedFuture as their base: the bid price and the
 * fetch future the adapter completes.
 */
package com.fyber.fairbid

typealias AbstractAdAdapter = PricedFuture
