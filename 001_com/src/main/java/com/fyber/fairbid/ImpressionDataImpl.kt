/*
 * Impression data for a placement that has no shown or ready ad: no payout (undisclosed), no
 * rendering network, only the placement type, the session's impression depth, the variant and
 * the request id it belongs to. 3.54.0 called it ImpressionDataUnavailable; callers also name it
 * NoFillImpressionData.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType

class ImpressionDataImpl(
    override val placementType: PlacementType,
    override val impressionDepth: Int,
    override val variantId: String?,
    override val requestId: String
) : ImpressionData {
    override val netPayout: Double = 0.0
    override val currency: String = "USD"
    override val priceAccuracy: ImpressionData.PriceAccuracy = ImpressionData.PriceAccuracy.UNDISCLOSED
    override val demandSource: String? = null
    override val renderingSdk: String? = null
    override val renderingSdkVersion: String? = null
    override val networkInstanceId: String? = null
    override val countryCode: String? = null
    override val impressionId: String? = null
    override val advertiserDomain: String? = null
    override val creativeId: String? = null
    override val campaignId: String? = null

    override fun toString(): String = "ImpressionDataImpl{placementType=$placementType, " +
        "impressionDepth=$impressionDepth, variantId='$variantId', requestId='$requestId'}"

    companion object {
        /** The accuracy of a price that an auction set. */
        @JvmField
        val AUCTIONED: ImpressionData.PriceAccuracy = ImpressionData.PriceAccuracy.PROGRAMMATIC

        /** No ad data at all: zero impressions, no variant and request id "0". */
        @JvmStatic
        fun create(placementType: PlacementType): ImpressionDataImpl =
            ImpressionDataFactory2.create(placementType)
    }
}

typealias ImpressionDataUnavailable = ImpressionDataImpl
typealias NoFillImpressionData = ImpressionDataImpl
