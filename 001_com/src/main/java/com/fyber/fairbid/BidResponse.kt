/*
 * Bid response whose accessors all return empty values: zero price, an unknown source type, no
 * tracking URLs, ids, markup, headers or timestamp, and a fixed ad-type error message.
 */
package com.fyber.fairbid

class BidResponse(bidTimestamp: Long) : BaseAdResponse(bidTimestamp) {
    override fun getPrice(): Double {
        return 0.0
    }

    override fun getDemandSourceType(): DemandSourceType {
        return DemandSourceType.UNKNOWN
    }

    override fun getTrackingUrls(): TrackingUrls {
        return TrackingUrls.EMPTY
    }

    override fun getCreativeId(): String? {
        return null
    }

    override fun getBidToken(): String? {
        return null
    }

    override fun getAdMarkup(): String? {
        return null
    }

    override fun getAuctionHeaders(): Map<String, Any?> {
        return emptyMap()
    }

    override fun getTimestamp(): Long? {
        return null
    }

    /**
     * Each call creates a new error with the same fixed message.
     */
    override fun createAdTypeError(): AdTypeError {
        return AdTypeErrorImpl("There was an error retrieving the ad type from the response")
    }

}
