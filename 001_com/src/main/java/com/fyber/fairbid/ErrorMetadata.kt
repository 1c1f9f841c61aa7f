/*
 * What the exchange said about the ad an event is about, from its X-IA response headers: ad
 * network, advertiser domain, campaign, creative and session.
 */
package com.fyber.fairbid

data class ErrorMetadata(
    val adNetwork: String?,
    val advertiserDomain: String?,
    val campaignId: String?,
    val creativeId: String?,
    val sessionId: String?
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "ad_network" to adNetwork,
        "advertiser_domain" to advertiserDomain,
        "campaign_id" to campaignId,
        "creative_id" to creativeId,
        "session_id" to sessionId
    )
}
