/*
 * Holds an auction HTTP response: its headers, its parsed JSON body and its status code.
 */
package com.fyber.fairbid

import org.json.JSONObject

internal data class AuctionRequestResponse(val headers: Map<String, String>,
                                           val response: JSONObject,
                                           val statusCode: Int)
