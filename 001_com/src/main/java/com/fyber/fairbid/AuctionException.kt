/*
 * An adapter exception whose fallback reason is always AUCTION.
 */
package com.fyber.fairbid

class AuctionException(
    message: String
) : AdapterException2(message, FallbackReason.AUCTION)
