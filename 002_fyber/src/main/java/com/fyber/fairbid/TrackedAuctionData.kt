package com.fyber.fairbid

/**
 * Holds [auctionData] together with its time range.
 */
class TrackedAuctionData(
    trackingUrls: TrackingUrls,
    startTime: Long,
    endTime: Long,
    val auctionData: AuctionData
) : TimeRange(startTime, endTime, auctionData)
