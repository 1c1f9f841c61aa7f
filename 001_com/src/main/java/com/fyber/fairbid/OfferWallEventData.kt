/*
 * The request section of an offer wall analytics event: the offer wall request id (none before
 * the request is made) and the placement id. The offer wall callbacks name it OfferWallEventData,
 * OfferWallRequestData and OfferWallEventDetails.
 */
package com.fyber.fairbid

class OfferWallEventData(val requestId: String?, val placementId: String?) : RequestSection {
    override fun toMap(): Map<String, Any?> = mapOf("request_id" to requestId, "placement_id" to placementId)
}

typealias OfferWallRequestData = OfferWallEventData
typealias OfferWallEventDetails = OfferWallEventData

/**
 * What an analytics event's "request" section is built from: a mediation request
 * (MediationRequestInfo) or an offer wall request (OfferWallEventData).
 */
interface RequestSection {
    fun toMap(): Map<String, Any?>
}
