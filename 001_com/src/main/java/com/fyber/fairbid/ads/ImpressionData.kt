/*
 * What the app learns about one impression (or about the placement when no ad is ready): the
 * payout and how exact it is, who rendered the ad, and the request, session and placement it
 * belongs to. jsonString serializes the same values that ImpressionDataExt lists.
 */
package com.fyber.fairbid.ads

import org.json.JSONObject

interface ImpressionData {
    val netPayout: Double
    val currency: String
    val priceAccuracy: PriceAccuracy
    val demandSource: String?
    val renderingSdk: String?
    val renderingSdkVersion: String?
    val networkInstanceId: String?
    val placementType: PlacementType
    val countryCode: String?
    val impressionId: String?
    val requestId: String?
    val advertiserDomain: String?
    val creativeId: String?
    val campaignId: String?
    val impressionDepth: Int
    val variantId: String?

    val jsonString: String
        get() = JSONObject(ImpressionDataExt.getImpressionDataMap(this)).toString()

    /**
     * How the net payout was obtained: not disclosed, predicted from the waterfall's price, or
     * set by a programmatic auction.
     */
    enum class PriceAccuracy {
        UNDISCLOSED,
        PREDICTED,
        PROGRAMMATIC
    }
}
