/*
 * Couples a programmatic ad with its network model and auction timing; getAuctionData returns the
 * programmatic response passed to the base class.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.ads.PMNAd

internal class PmnAdData(
    val pmnAd: PMNAd,
    val networkModel: NetworkModel,
    startTimestamp: Long,
    endTimestamp: Long,
    private val auctionData: ProgrammaticAdResponse
) : AuctionBaseAd(startTimestamp, endTimestamp, auctionData) {

    override fun getAuctionData(): BaseAdResponse =
        auctionData

}
