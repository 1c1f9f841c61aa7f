/*
 * An auction answer whose ad type header names no known demand source; it has no price, tracking
 * or headers, and never validates.
 */
package com.fyber.fairbid

internal class UnknownAuctionResponse(timestamp: Long) : BaseAdResponse(timestamp) {
    override val price: Double
        get() = 0.0

    override val demandSourceType: DemandSourceType
        get() = DemandSourceType.UNKNOWN

    override val trackingUrls: TrackingUrls
        get() = TrackingUrls.EMPTY

    override val auctionHeaders: Map<String, String>
        get() = emptyMap()

    override fun validate(): ResponseValidationResult =
        MessageFailure("Unknown ad type in the 'X-IA-Ad-Type' header of the response")
}
