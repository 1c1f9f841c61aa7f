/*
 * The sniffer a connection uses when none was set: it observes nothing.
 */
package com.fyber.fairbid.http.connection.sniffer

import com.fyber.fairbid.http.responses.HttpResponse
import com.fyber.fairbid.http.sniffer.RequestSniffer
import java.net.URL

class NoOpRequestSniffer : RequestSniffer {
    override fun sniff(
        url: URL,
        method: String,
        userAgent: String?,
        headers: Map<String, String>,
        body: String?,
        response: HttpResponse<*>
    ) = Unit
}
