/*
 * Holds a marketplace bid response as an ExchangeFallbackResult, passing through the timing and
 * auction data plus a fixed 0.
 */
package com.fyber.fairbid

internal class MarketplaceAuctionResult(
    val marketplaceAuctionResponse: BidResponse,
    startTimeMillis: Long,
    endTimeMillis: Long,
    override val auctionData: AuctionData.FmpAuctionResult
): ExchangeFallbackResult(startTimeMillis, endTimeMillis, auctionData, 0)
