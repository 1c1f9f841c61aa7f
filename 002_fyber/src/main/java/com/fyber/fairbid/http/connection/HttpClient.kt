/*
 * Builds outgoing HTTP connections from a fluent per-request builder, backed by process-wide
 * settings kept in the enclosing object. The request overrider and sniffer stored here are read
 * when build() runs, not when the builder is created, so they must be set before build() is
 * called. build() copies the query parameters and optionally adds a signature. It picks GET or
 * POST from the post body, rewrites the URL through the overrider and assembles the URL with
 * scheme and parameters. It then hands everything, plus fixed and optional headers, to
 * HttpConnection.Builder.
 */
package com.fyber.fairbid.http.connection

import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.overrider.NoOpRequestOverrider
import com.fyber.fairbid.http.overrider.RequestOverrider
import com.fyber.fairbid.http.requests.DefaultPostBodyProvider
import com.fyber.fairbid.http.requests.PostBodyProvider
import com.fyber.fairbid.http.requests.UserAgentProvider
import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.http.sniffer.RequestSniffer
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.net.MalformedURLException

object HttpClient {
    private val defaultPostBodyProvider = DefaultPostBodyProvider()

    /**
     * Read during each build(), so replacing it affects every later build, including builders
     * created before the change.
     */
    private var requestOverrider: RequestOverrider = NoOpRequestOverrider()

    /**
     * Null means build() attaches no sniffer to the connection.
     */
    private var requestSniffer: RequestSniffer? = null


    /**
     * Request parameters used by every connection builder unless replaced
     */
    val defaultRequestParams: Map<String, String> = emptyMap()


    /**
     * Headers used by every connection builder unless replaced
     */
    val defaultHeaders: Map<String, String> = emptyMap()

    const val DEFAULT_CONTENT_TYPE = "text/plain; charset=UTF-8"

    @JvmStatic
    fun <V : Any> createHttpConnectionBuilder(url: String): HttpConnectionBuilder<V> {
        return HttpConnectionBuilder(url)
    }

    fun setRequestOverrider(overrider: RequestOverrider) {
        requestOverrider = overrider
    }

    fun setRequestSniffer(sniffer: RequestSniffer) {
        requestSniffer = sniffer
    }

    class HttpConnectionBuilder<V : Any>(private val url: String) {

        /**
         * All builders share one default provider instance; its content decides whether the
         * request is GET or POST.
         */
        private var postBodyProvider: PostBodyProvider = defaultPostBodyProvider
        private var contentType: String = DEFAULT_CONTENT_TYPE
        private var scheme: String = "https"
        private var requestParams: Map<String, String> = defaultRequestParams
        private var signatureIncluded: Boolean = false
        private var headers: Map<String, String> = defaultHeaders
        private var userAgentProvider: UserAgentProvider? = null
        private var responseHandler: ResponseHandler<V>? = null

        fun withPostBodyProvider(postBodyProvider: PostBodyProvider): HttpConnectionBuilder<V> {
            this.postBodyProvider = postBodyProvider
            // This also resets the content type, so a withContentType call only wins if it comes
            // after this one.
            this.contentType = postBodyProvider.contentType
            return this
        }

        fun withContentType(contentType: String): HttpConnectionBuilder<V> {
            this.contentType = contentType
            return this
        }

        fun withScheme(scheme: String): HttpConnectionBuilder<V> {
            this.scheme = scheme
            return this
        }

        fun withRequestParams(requestParams: Map<String, String>): HttpConnectionBuilder<V> {
            this.requestParams = requestParams
            return this
        }

        fun includeSignature(): HttpConnectionBuilder<V> {
            signatureIncluded = true
            return this
        }

        fun withHeaders(headers: Map<String, String>): HttpConnectionBuilder<V> {
            this.headers = headers
            return this
        }

        fun withUserAgentProvider(userAgentProvider: UserAgentProvider): HttpConnectionBuilder<V> {
            this.userAgentProvider = userAgentProvider
            return this
        }

        fun withResponseHandler(responseHandler: ResponseHandler<V>): HttpConnectionBuilder<V> {
            this.responseHandler = responseHandler
            return this
        }

        fun build(): HttpConnection<V> {
            // Copy so the "extras" entry is never written into the caller's map or the shared
            // default map.
            val newParams = HashMap(requestParams)
            if (signatureIncluded) {
                // The signature input uses the builder's url before any overriding, together with
                // requestParams as passed, so it never covers the extras entry itself.
                newParams["extras"] = Utils.generateSignature("$url?$requestParams")
            }

            val postbody = postBodyProvider.content
            // An empty body gives GET, as with the default provider; any content gives POST, e.g.
            // a body of "{}" makes a POST.
            val method = if (postbody.isEmpty()) "GET" else "POST"

            val overridenUrl = requestOverrider.overrideUrl(method, url)
            val urlParams = Utils.getMapAsUrlParams(newParams)

            if (method == "GET") {
                Logger.debug("HttpClient - HTTP $method $overridenUrl?$urlParams")
            } else if (method == "POST") {
                Logger.debug("HttpClient - HTTP $method $overridenUrl?$urlParams\n$postbody")
            } else {
                Logger.debug("HttpClient - Unsupported method - $method")
            }

            val url = try {
                FairBidHttpUtils.urlBuilder(overridenUrl, newParams, scheme)
            } catch (ignored: MalformedURLException) {
                // On a malformed URL this returns a connection with a null URL, skipping the
                // headers, handler and sniffer set up below.
                return HttpConnection.Builder<V>(null).build()
            }

            return with(HttpConnection.Builder<V>(url).withPostBodyProvider(postBodyProvider).withContentType(contentType)) {
                // Ask for gzip-compressed responses
                addHeader("Accept-Encoding", "gzip")

                addHeaders(headers)

                addCookies()

                responseHandler?.let { withResponseHandler(it) }

                userAgentProvider?.let { withUserAgentProvider(it) }

                // The header is added only when the overrider changed the URL beyond letter case;
                // this@HttpConnectionBuilder is needed because the local val url shadows the
                // field.
                if (!this@HttpConnectionBuilder.url.equals(overridenUrl, ignoreCase = true)) {
                    addHeader("X-FairBid-OriginalUrl", this@HttpConnectionBuilder.url)
                }

                requestSniffer?.let { addRequestSniffer(it) }

                // Mock response header
                val responseId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.response")
                // The property is read on every build; a null or empty value adds no header.
                if (!responseId.isNullOrEmpty()) {
                    addHeader("mockadnetworkresponseid", responseId)
                }

                build()
            }
        }
    }
}
