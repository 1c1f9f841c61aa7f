/*
 * Sends a JSON object as the request body, with the JSON content type. The text is taken from the
 * object each time it is read.
 */
package com.fyber.fairbid.http.requests

import org.json.JSONObject

class JsonPostBodyProvider(private val json: JSONObject) : PostBodyProvider {
    override val content: String
        get() = json.toString()
    override val contentType: String = "application/json; charset=UTF-8"
}
