/*
 * Wraps a marketplace auction response with its timing, and exposes as auction data the same
 * response object it hands to the base class.
 */
package com.fyber.fairbid

internal class MarketplaceAuctionResult(
    val marketplaceAuctionResponse: MarketplaceAuctionResponse,
    startTime: Long,
    endTime: Long,
    private val auctionData: AuctionResponse,
) : AuctionBaseAd(startTime, endTime, auctionData) {
    override fun getAuctionData(): AuctionData {
        return auctionData
    }
}
