/*
 * Bid response whose accessors all return empty values: zero price, an unknown source type, no
 * tracking URLs, ids, markup, headers or timestamp, and a fixed ad-type error message.
 */
package com.fyber.fairbid

class BidResponse(bidTimestamp: Long) : BaseAdResponse(bidTimestamp) {
    override val price: Double
        get() = 0.0

    override val demandSourceType: DemandSourceType
        get() = DemandSourceType.UNKNOWN

    override val trackingUrls: TrackingUrls
        get() = TrackingUrls.EMPTY

    override val creativeId: String?
        get() = null

    override val bidId: String?
        get() = null

    fun getAdMarkup(): String? {
        return null
    }

    override val auctionHeaders: Map<String, String>
        get() = emptyMap()

    fun getTimestamp(): Long? {
        return null
    }

    /**
     * Each call creates a new error with the same fixed message.
     */
    fun createAdTypeError(): AdTypeError {
        return AdTypeErrorImpl("There was an error retrieving the ad type from the response")
    }

}
