/*
 * Holds a programmatic (PMN) ad response and checks that it carries everything needed to serve it.
 * The source is always PMN, and the creative, bid and advertiser values are always null. validate
 * checks the required parts in a fixed order and reports the first one missing.
 */
package com.fyber.fairbid

import org.json.JSONObject

internal class ProgrammaticAdResponse(
    override val trackingUrls: TrackingUrls,
    val pmnEntry: JSONObject,
    override val price: Double,
    private val hasAd: Boolean,
    private val auctionData: JSONObject?,
    val markup: String,
    override val auctionHeaders: Map<String, String>,
    override val expiresAt: Long?,
    requestedAt: Long
) : BaseAdResponse(requestedAt) {

    override val demandSourceType: DemandSourceType
        get() = DemandSourceType.PMN

    override val creativeId: String?
        get() = null

    override val bidId: String?
        get() = null

    override val advertiserDomain: String?
        get() = null

    /**
     * A missing "pmn_id" reads as "", which makes hasPmnId false and fails validation.
     */
    val pmnId: String = pmnEntry.optString("pmn_id", "")
    private val hasPmnId = pmnId.isNotEmpty()

    /**
     * Checks run top to bottom and the first failure wins. Example: with empty markup and null
     * auctionData, only the 'markup' message is returned. An empty pmnEntry object, one with no
     * keys, counts as missing.
     */
    override fun validate(): ResponseValidationResult = when {
        !hasAd -> MessageFailure(
            message = "Missing 'ad' key from the response",
        )

        markup.isEmpty() -> MessageFailure(
            message = "Missing 'markup' key from the response",
        )

        auctionData == null -> MessageFailure(
            message = "Missing 'auction' key from the response",
        )

        pmnEntry.length() == 0 -> MessageFailure(
            message = "Missing 'pmn' key from the response",
        )

        !hasPmnId -> MessageFailure(
            message = "Missing 'pmn_id' key from the response",
        )

        else -> ResponseValidationSuccess()
    }
}
