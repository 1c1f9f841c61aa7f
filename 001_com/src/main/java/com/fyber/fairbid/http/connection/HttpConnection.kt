/*
 * Sends one HTTP request described by a Builder and turns the reply into an HttpResponse, either
 * directly through call or on an executor through trigger. The Builder gathers the url, body,
 * content type, headers, cookie flag, user agent provider, response handler and sniffer, and build
 * passes them into read-only fields. performRequest sets up the connection, writes the body, reads
 * the status and headers, and lets the response handler parse the stream. Every path, including
 * failures, hands the finished response to the sniffer before the stream is closed and the
 * connection released. call then routes the result to the handler's onSuccess or onError.
 */
package com.fyber.fairbid.http.connection

import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import androidx.annotation.WorkerThread

import com.fyber.fairbid.ParsingException
import com.fyber.fairbid.http.connection.sniffer.NoOpRequestSniffer
import com.fyber.fairbid.http.requests.PostBodyProvider
import com.fyber.fairbid.http.requests.UserAgentProvider
import com.fyber.fairbid.http.responses.HttpResponse
import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.http.sniffer.RequestSniffer
import com.fyber.fairbid.internal.Logger

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.zip.GZIPInputStream

/**
 * @param V the type of value that should be returned.
 */
class HttpConnection<V> private constructor(builder: Builder<V>) : Callable<HttpResponse<V>> {

    private val url: URL? = builder.url
    private val body: String? = builder.body
    private val contentType: String? = builder.contentType
    private val headers: Map<String, String> = builder.headers
    private val responseHandler: ResponseHandler<V>? = builder.responseHandler
    private val shouldAddCookies: Boolean = builder.shouldAddCookies
    private val userAgentProvider: UserAgentProvider? = builder.userAgentProvider
    private val requestSniffer: RequestSniffer = builder.requestSniffer

    class Builder<T>(internal val url: URL?) {
        internal var body: String? = null
            private set
        internal var contentType: String? = null
            private set
        internal val headers: HashMap<String, String> = hashMapOf()
        internal var responseHandler: ResponseHandler<T>? = null
            private set
        internal var shouldAddCookies = false
            private set
        internal var userAgentProvider: UserAgentProvider? = null
            private set
        /**
         * Defaults to a no-op sniffer so the field is never null, because performRequest calls
         * sniff on every path without checking.
         */
        internal var requestSniffer: RequestSniffer = NoOpRequestSniffer()
            private set

        /**
         * Sets both body and content type. A later withContentType replaces the type, and any
         * non-empty body later turns the request into a POST.
         */
        fun withPostBodyProvider(postBodyProvider: PostBodyProvider): Builder<T> {
            body = postBodyProvider.content
            contentType = postBodyProvider.contentType
            return this
        }

        fun withContentType(contentType: String): Builder<T> {
            this.contentType = contentType
            return this
        }

        /**
         * Empty names are dropped, and a repeated name replaces the earlier value. addHeaders
         * below skips the empty-name check but also overwrites duplicates.
         */
        fun addHeader(name: String, value: String): Builder<T> {
            if (!TextUtils.isEmpty(name)) {
                headers[name] = value
            }
            return this
        }

        fun addHeaders(headers: Map<String, String>): Builder<T> {
            this.headers.putAll(headers)
            return this
        }

        fun withResponseHandler(responseHandler: ResponseHandler<T>): Builder<T> {
            this.responseHandler = responseHandler
            return this
        }

        /**
         * One flag controls two steps: sending CookieManager cookies for the host, and storing the
         * response's Set-Cookie values.
         */
        fun addCookies(): Builder<T> {
            shouldAddCookies = true
            return this
        }

        fun withUserAgentProvider(userAgentProvider: UserAgentProvider): Builder<T> {
            this.userAgentProvider = userAgentProvider
            return this
        }

        fun addRequestSniffer(requestSniffer: RequestSniffer): Builder<T> {
            this.requestSniffer = requestSniffer
            return this
        }

        fun build(): HttpConnection<T> {
            return HttpConnection(this)
        }
    }

    /**
     * Submits the request to the provided [ExecutorService]
     * and hence returns a [Future] containing its results.
     *
     * @param executor the service to submit the request to.
     * @return the result of the submitted task.
     */
    fun trigger(executor: ExecutorService): Future<HttpResponse<V>> {
        // Submits this object as a Callable, so the Future yields whatever call returns, including
        // error responses.
        return executor.submit(this)
    }

    @WorkerThread
    @Throws(IOException::class)
    override fun call(): HttpResponse<V> {
        // A null url never reaches the network. Its error text is non-empty, so a handler always
        // gets onError in that case.
        val httpResponse = if (url != null) {
            performRequest(url)
        } else {
            HttpResponse.Builder<V>().setErrorString("The url is null.").build()
        }
        if (responseHandler != null) {
            val responseCode = httpResponse.responseCode

            // Success needs both a 2xx code and no error message. For example, 204 with no error
            // gives onSuccess, 200 with a parse error gives onError, and 404 gives onError.
            if (responseCode in 200..299 && TextUtils.isEmpty(httpResponse.errorMessage)) {
                responseHandler.onSuccess(
                    httpResponse.responseCode,
                    httpResponse.headers,
                    httpResponse.content
                )
            } else {
                responseHandler.onError(
                    httpResponse.responseCode,
                    httpResponse.headers,
                    httpResponse.content,
                    httpResponse.errorMessage
                )
            }
        }
        return httpResponse
    }

    private fun performRequest(url: URL): HttpResponse<V> {
        var urlConnection: HttpURLConnection? = null
        var responseStream: InputStream? = null
        val builder = HttpResponse.Builder<V>()

        try {
            urlConnection = url.openConnection() as HttpURLConnection

            // Both limits are in milliseconds, so each is 60 seconds.
            urlConnection.connectTimeout = 60000
            urlConnection.readTimeout = 60000

            val userAgent = userAgentProvider?.get()

            if (!TextUtils.isEmpty(userAgent)) {
                urlConnection.setRequestProperty(USER_AGENT_HEADER, userAgent)
            }

            // All request properties must be set before writeBody, because opening the output
            // stream connects, and HttpURLConnection rejects property changes after that.
            applyContentType(urlConnection)

            applyHeaders(urlConnection)

            applyCookies(urlConnection, url)

            writeBody(urlConnection)

            // Reading header fields makes the request happen if it has not yet. Without a body it
            // goes out as the default GET.
            val headers = urlConnection.headerFields

            // Cookies are stored before the status is checked, so error responses also update the
            // cookie store.
            storeCookies(url, headers)

            val responseCode = urlConnection.responseCode
            val responseMessage = urlConnection.responseMessage

            builder.setResponseCode(responseCode)
                .setHeaders(headers)

            // The response body is read only when a handler exists. Without one the response
            // carries only the code and headers.
            responseHandler?.run {
                // Recorded at once so the finally block closes the stream even if process throws.
                val stream = openResponseStream(urlConnection, headers).also { responseStream = it }
                // A null result from process leaves both content and error string unset.
                process(responseCode, responseMessage, stream)?.let {
                    builder.setContent(it)

                    // For codes of 400 or above, the parsed content's text becomes the error
                    // string, which also makes call choose onError.
                    if (responseCode >= 400) {
                        builder.setErrorString(it.toString())
                    }
                }
            }

            val response = builder.build()

            // The sniffer gets the configured request headers and body, not the response headers.
            requestSniffer.sniff(
                url,
                urlConnection.requestMethod,
                urlConnection.getRequestProperty(USER_AGENT_HEADER),
                this.headers, body,
                response
            )

            return response
        } catch (parsingException: ParsingException) {
            Logger.error(
                "HttpConnection - There was an error while parsing the response - " + parsingException.message,
                parsingException
            )

            builder.setErrorString(parsingException.message.orEmpty())

            val response = builder.build()

            if (urlConnection != null) {
                // Here headers is the field holding the request headers, because the local from
                // the try block is out of scope.
                requestSniffer.sniff(
                    url,
                    urlConnection.requestMethod,
                    urlConnection.getRequestProperty(USER_AGENT_HEADER),
                    headers, body,
                    response
                )
            }

            return response
        } catch (e: Exception) {
            Logger.error("HttpConnection - There was an error with the connection - " + e.message, e)

            builder.setErrorString(e.message.orEmpty())

            if (urlConnection != null) {
                try {
                    // The status is recovered from the connection if possible. If reading it
                    // throws IOException, no code is set.
                    builder.setResponseCode(urlConnection.responseCode)
                } catch (ignored: IOException) {
                }

            } else {
                // No connection was obtained, so 500 is reported as the code.
                builder.setResponseCode(500)
            }

            val response = builder.build()

            if (urlConnection != null) {
                requestSniffer.sniff(
                    url,
                    urlConnection.requestMethod,
                    urlConnection.getRequestProperty(USER_AGENT_HEADER),
                    headers, body,
                    response
                )
            } else {
                // With no connection to ask, the method is inferred from the body (non-null means
                // POST), and the user agent is fetched again from the provider.
                requestSniffer.sniff(
                    url,
                    if (body != null) "POST" else "GET",
                    userAgentProvider?.get(),
                    headers, body,
                    response
                )
            }

            return response
        } finally {
            // Runs after each return above, closing the response stream before disconnecting.
            responseStream?.close()
            urlConnection?.disconnect()
        }
    }

    private fun applyContentType(urlConnection: HttpURLConnection) {
        if (!TextUtils.isEmpty(contentType)) {
            urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, contentType)
        }
    }

    private fun applyHeaders(urlConnection: HttpURLConnection) {
        // Add the provided headers to the request.
        for ((key, value) in headers) {
            // addRequestProperty appends rather than replaces, so a header also set earlier, such
            // as User-Agent, gains a second value.
            urlConnection.addRequestProperty(key, value)
        }
    }

    private fun applyCookies(urlConnection: HttpURLConnection, url: URL) {
        // Try to retrieve cookies if applicable
        if (shouldAddCookies) {
            // Cookies are looked up by the full url, as storeCookies saves them.
            val cookies = CookieManager.getInstance().getCookie(url.toString())
            if (!TextUtils.isEmpty(cookies)) {
                urlConnection.addRequestProperty("Cookie", cookies)
            }
        }
    }

    private fun storeCookies(url: URL, headers: Map<String, List<String>>) {
        if (shouldAddCookies) {
            val cookies = mutableListOf<String>()
            // Values from both headers are merged. A missing header adds nothing, because
            // extractHeader returns an empty list.
            cookies.addAll(extractHeader(headers, "Set-Cookie"))
            cookies.addAll(extractHeader(headers, "Set-Cookie2"))

            val cookieManager = CookieManager.getInstance()

            for (cookie in cookies) {
                cookieManager.setCookie(url.toString(), cookie)
            }

            // Persists the new cookies with flush on API 21 and above, and with CookieSyncManager
            // on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush()
            } else {
                CookieSyncManager.getInstance().sync()
            }
        }
    }

    private fun writeBody(urlConnection: HttpURLConnection) {
        if (!body.isNullOrEmpty()) {
            // The length comes from the UTF-8 bytes, not the characters. For example, "é" is one
            // character but two bytes, and the fixed-length mode needs the byte count.
            val bodyContent = body.toByteArray(Charset.forName("UTF-8"))
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setFixedLengthStreamingMode(bodyContent.size)
            // use closes the output stream even if the write fails.
            urlConnection.outputStream.use { outputStream ->
                outputStream.write(bodyContent, 0, bodyContent.size)
            }
        }
    }

    companion object {
        const val DEFAULT_SCHEME = "https"
        const val ACCEPT_ENCODING = "Accept-Encoding"
        const val CONTENT_ENCODING = "Content-Encoding"
        const val CONTENT_TYPE_HEADER = "Content-Type"
        const val USER_AGENT_HEADER = "User-Agent"
        const val ENCODING_GZIP = "gzip"

        private fun extractHeader(headers: Map<String, List<String>?>, header: String): List<String> {
            // Returns an empty list for a missing header, so callers can addAll or call contains
            // without null checks.
            return headers[header] ?: emptyList()
        }

        fun openResponseStream(
            urlConnection: HttpURLConnection,
            headers: Map<String, List<String>?>
        ): InputStream {
            // For codes of 400 or above the body is on the error stream. Otherwise it is on the
            // normal input stream.
            val inputStream: InputStream? = if (urlConnection.responseCode >= 400) {
                urlConnection.errorStream
            } else {
                urlConnection.inputStream
            }

            // The stream is wrapped only when some Content-Encoding value equals "gzip" exactly,
            // for example a single value of "gzip".
            return if (extractHeader(headers, CONTENT_ENCODING).contains(ENCODING_GZIP)) {
                GZIPInputStream(inputStream)
            } else {
                inputStream!!
            }
        }
    }
}
