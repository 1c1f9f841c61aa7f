/*
 * The body provider of a request without a body: empty content in the client's default content
 * type, so the request goes out as a GET.
 */
package com.fyber.fairbid.http.requests

import com.fyber.fairbid.http.connection.HttpClient

class DefaultPostBodyProvider : PostBodyProvider {
    override val content: String = ""
    override val contentType: String = HttpClient.DEFAULT_CONTENT_TYPE
}
