/*
 * Auction result that hands back its BaseAdResponse as auction data, alongside CPM and floor price
 * in cents.
 */
package com.fyber.fairbid

internal class TrackedAuctionResult(
    trackingUrls: TrackingUrls,
    cpmInCents: Long,
    auctionFloorPriceInCents: Long,
    private val auctionData: BaseAdResponse
) : AuctionBaseAd(cpmInCents, auctionFloorPriceInCents, auctionData) {
    override fun getAuctionData(): BaseAdResponse {
        return auctionData
    }
}
