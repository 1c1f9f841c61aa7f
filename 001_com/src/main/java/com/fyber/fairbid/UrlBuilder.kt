/*
 * Builds the URL of a request to the offer wall servers from a base URL and the SDK credentials:
 * the app id and, when set, the user id go in the query. forcingRequest asks for a fresh answer
 * rather than a cached one and enableCorrectProvider for the provider matching these credentials;
 * each is sent only when set.
 */
package com.fyber.fairbid

import java.net.URLEncoder

class UrlBuilder(private val baseUrl: String, private val sdkCredentials: SdkCredentials) {
    var enableCorrectProvider = false
    var forcingRequest = false

    fun requestUrl(): String {
        val query = linkedMapOf("appid" to sdkCredentials.appId)
        sdkCredentials.userId?.takeIf { it.isNotEmpty() }?.let { query["uid"] = it }
        if (forcingRequest) query["force"] = "true"
        if (enableCorrectProvider) query["correct_provider"] = "true"
        return baseUrl + "?" + query.entries.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }
}

typealias RequestUrlBuilder = UrlBuilder
