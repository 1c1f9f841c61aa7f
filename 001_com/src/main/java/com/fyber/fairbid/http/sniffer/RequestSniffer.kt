/*
 * Observes every request HttpClient builds once its response is known: the url, method, user
 * agent, request headers and body, and the response.
 */
package com.fyber.fairbid.http.sniffer

import com.fyber.fairbid.http.responses.HttpResponse
import java.net.URL

fun interface RequestSniffer {
    fun sniff(
        url: URL,
        method: String,
        userAgent: String?,
        headers: Map<String, String>,
        body: String?,
        response: HttpResponse<*>
    )
}
