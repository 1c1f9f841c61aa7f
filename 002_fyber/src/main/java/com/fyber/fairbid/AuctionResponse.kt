/*
 * Holds the status code, headers and JSON body of an auction reply, with its own string and hash
 * forms.
 */
package com.fyber.fairbid

import org.json.JSONObject

/**
 * Contains an auction request response.
 */
data class AuctionResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val response: JSONObject
) {
    override fun toString(): String =
        "AuctionRequestResponse(headers=$headers, response=$response, statusCode=$statusCode)"

    /**
     * Mixes headers, response and statusCode with factor 31, which are the same fields the data
     * class equals compares.
     */
    override fun hashCode(): Int =
        (headers.hashCode() * 31 + response.hashCode()) * 31 + statusCode.hashCode()
}
