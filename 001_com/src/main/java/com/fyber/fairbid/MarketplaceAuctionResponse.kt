/*
 * What the Marketplace adapter needs to load an exchange fill: the auction's JSON answer, its
 * response headers (extras) and the ad markup.
 */
package com.fyber.fairbid

import org.json.JSONObject

class MarketplaceAuctionResponse(
    val auctionResponseBody: JSONObject,
    val extras: Map<String, String>,
    val markup: String
)
