/*
 * An auction answer won by a tracked third-party network: it carries tracking URLs, the price and
 * the response headers, but no markup.
 */
package com.fyber.fairbid

internal class TmnAuctionResponse(
    override val trackingUrls: TrackingUrls,
    override val price: Double,
    override val auctionHeaders: Map<String, String>,
    override val expiresAt: Long?,
    timestamp: Long
) : BaseAdResponse(timestamp) {
    override val demandSourceType: DemandSourceType
        get() = DemandSourceType.TMN
}
