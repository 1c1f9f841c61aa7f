/*
 * Holds one parsed auction answer, with its markup, price, expiry and tracking data, and always
 * reports its demand source as DTX.
 */
package com.fyber.fairbid

import org.json.JSONObject

class AuctionResponse internal constructor(
    override val trackingUrls: TrackingUrls,
    override val advertiserDomain: String?,
    override val creativeId: String?,
    override val campaignId: String?,
    private val adNetwork: String?,
    override val price: Double,
    private val hasAd: Boolean,
    private val auction: JSONObject?,
    val markup: String,
    override val auctionHeaders: Map<String, String>,
    override val expiresAt: Long?,
    timestamp: Long
) : BaseAdResponse(timestamp) {

    override fun validate(): ResponseValidationResult = when {
            !hasAd -> MessageFailure("Missing 'ad' key from the response")
            markup.isEmpty() -> MessageFailure("Missing 'markup' key from the response")
            auction == null -> MessageFailure("Missing 'auction' key from the response")
            else -> ResponseValidationSuccess()
        }

    override val demandSourceType: DemandSourceType
        get() = DemandSourceType.DTX
}
