/*
 * Builds configured HttpConnection objects through a fluent builder and holds a process-wide
 * request overrider and an optional sniffer. A caller obtains an HttpConnectionBuilder, chains
 * options, then calls build(). build() adds an optional signature parameter, picks GET or POST
 * from the body, rewrites the URL through the overrider, and assembles an HttpConnection.Builder
 * with headers, cookies and handlers. The overrider and sniffer are read at build time, so they
 * must be set before build() to affect a request.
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
import java.net.URL

object HttpClient {
    /**
     * The empty default headers and parameters are shared by every builder and are never mutated,
     * because build() copies the parameters.
     */
    private val defaultHeaders = emptyMap<String, String>()
    private val defaultRequestParams = emptyMap<String, String>()
    private val defaultPostBodyProvider = DefaultPostBodyProvider()
    const val DEFAULT_CONTENT_TYPE = "text/plain; charset=UTF-8"

    @JvmStatic
    fun <V> createHttpConnectionBuilder(url: String): HttpConnectionBuilder<V> {
        return HttpConnectionBuilder(url)
    }

    /**
     * This affects only connections built afterwards, for every builder in the process.
     */
    fun setRequestOverrider(overrider: RequestOverrider) {
        requestOverrider = overrider
    }

    fun setRequestSniffer(sniffer: RequestSniffer) {
        requestSniffer = sniffer
    }

    class HttpConnectionBuilder<V>(urlString: String) {
        private val url = urlString
        private var postBodyProvider: PostBodyProvider = defaultPostBodyProvider
        private var contentType: String = DEFAULT_CONTENT_TYPE
        private var scheme = "https"
        private var requestParams = defaultRequestParams
        private var isSigneturePresent = false
        private var headers = defaultHeaders
        private var userAgentProvider: UserAgentProvider? = null
        private var responseHandler: ResponseHandler<V>? = null

        fun withPostBodyProvider(postBodyProvider: PostBodyProvider): HttpConnectionBuilder<V> {
            this.postBodyProvider = postBodyProvider
            // The provider's content type replaces the current one. A withContentType call made
            // before this one is therefore lost, while one made after it wins.
            contentType = postBodyProvider.contentType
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
            // This replaces the whole map rather than merging into it.
            this.requestParams = requestParams
            return this
        }

        fun includeSignature(): HttpConnectionBuilder<V> {
            isSigneturePresent = true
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
            // A copy lets "extras" be added without changing the caller's map.
            val fullRequestParams = HashMap(requestParams)

            if (isSigneturePresent) {
                // The signed text uses the pre-override url and the string form of the caller's
                // parameters, without "extras". For example, url "h/p" with {a=1} gives
                // "h/p?{a=1}".
                val signatureInfo = "$url?$requestParams"
                fullRequestParams["extras"] = Utils.generateSignature(signatureInfo)
            }

            val body = postBodyProvider.content
            // The method depends only on whether the provider's content is empty, so an empty body
            // is always sent as GET.
            val httpMethod = when {
                body.isEmpty() -> "GET"
                else -> "POST"
            }

            // The override is applied after the signature is computed, so the signature always
            // reflects the original URL.
            val overriddenUrl = requestOverrider.overrideUrl(httpMethod, url)

            // This string is used only for logging. The real query is appended by urlBuilder.
            val urlWithParams = Utils.getMapAsUrlParams(fullRequestParams)
            when (httpMethod) {
                "GET" -> {
                    Logger.debug("HttpClient - HTTP $httpMethod $overriddenUrl?$urlWithParams")
                }
                "POST" -> {
                    Logger.debug("HttpClient - HTTP $httpMethod $overriddenUrl?$urlWithParams\n$body")
                }
                else -> Logger.debug("HttpClient - Unsupported method - $httpMethod")
            }

            val urlWithRequestParameters: URL? = try {
                FairBidHttpUtils.urlBuilder(overriddenUrl, fullRequestParams, scheme)
            } catch (e: MalformedURLException) {
                // A malformed URL does not throw. The caller instead receives a connection built
                // with a null URL.
                return HttpConnection.Builder<V>(null).build()
            }

            val builder = HttpConnection.Builder<V>(urlWithRequestParameters)
                .withPostBodyProvider(postBodyProvider)
                .withContentType(contentType)
                .addHeader("Accept-Encoding", "gzip") // Advertise gzip compression to server
                .addHeaders(headers)
                .addCookies()
            responseHandler?.let { responseHandler ->
                builder.withResponseHandler(responseHandler)
            }
            userAgentProvider?.let { userAgentProvider ->
                builder.withUserAgentProvider(userAgentProvider)
            }

            // The original URL is sent as a header only when the overrider actually changed it,
            // ignoring case.
            if (!url.equals(overriddenUrl, ignoreCase = true)) {
                builder.addHeader("X-FairBid-OriginalUrl", url)
            }

            requestSniffer?.let { requestSniffer ->
                builder.addRequestSniffer(requestSniffer)
            }

            // Set mocked network response id in headers for testing network stack
            val mockAdNetworkResponseId = System
                .getProperty("fairbid.exchange.testEnvironmentConfiguration.response")
            // The system property is read on every build. A missing or empty value adds no header.
            mockAdNetworkResponseId?.let { mockAdNetworkResponseId ->
                if (mockAdNetworkResponseId.isNotEmpty()) {
                    builder.addHeader("mockadnetworkresponseid", mockAdNetworkResponseId)
                }
            }

            return builder.build()
        }
    }

    /**
     * Overrides the URLs of all [HttpConnection] requests built by this client
     */
    internal var requestOverrider: RequestOverrider = NoOpRequestOverrider()

    /**
     * Sniffs all [HttpConnection] requests built by this client
     */
    private var requestSniffer: RequestSniffer? = null
}
