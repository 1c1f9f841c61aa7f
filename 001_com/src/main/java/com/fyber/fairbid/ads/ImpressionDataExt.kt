/*
 * Flattens impression data into a map of its values, keyed the way they are sent on (to the
 * Unity bridge and in ImpressionData.jsonString). Values that are not known are left out.
 */
package com.fyber.fairbid.ads

object ImpressionDataExt {
    @JvmStatic
    fun getImpressionDataMap(impressionData: ImpressionData): Map<String, Any> =
        with(impressionData) {
            linkedMapOf<String, Any?>(
                "net_payout" to netPayout,
                "currency" to currency,
                "price_accuracy" to priceAccuracy.name,
                "demand_source" to demandSource,
                "rendering_sdk" to renderingSdk,
                "rendering_sdk_version" to renderingSdkVersion,
                "network_instance_id" to networkInstanceId,
                "placement_type" to placementType.name,
                "country_code" to countryCode,
                "impression_id" to impressionId,
                "request_id" to requestId,
                "advertiser_domain" to advertiserDomain,
                "creative_id" to creativeId,
                "campaign_id" to campaignId,
                "impression_depth" to impressionDepth,
                "variant_id" to variantId
            )
        }.filterValues { it != null }.mapValues { it.value!! }
}
