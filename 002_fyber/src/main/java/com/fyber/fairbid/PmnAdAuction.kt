/*
 * Ties a PMN ad and its network model to a timed span that carries the auction result as its extra
 * data.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.ads.PMNAd

class PmnAdAuction(
    val pmnAd: PMNAd,
    val networkModel: NetworkModel,
    startTime: Long,
    endTime: Long,
    auctionData: AuctionData.AuctionResultData
) : TimeRange(startTime, endTime, auctionData) {
    override val extra: AuctionData = auctionData
}
