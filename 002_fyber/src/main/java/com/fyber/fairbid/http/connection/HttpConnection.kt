/*
 * Sends one HTTP request described by a builder and turns the reply into an HttpResponse, as a
 * Callable that can run on an executor. Builder gathers the URL, body, content type, headers,
 * cookie flag, user agent source, response handler and sniffer, and build() copies them into
 * read-only fields. call() hands a non-null URL to sendRequest, which configures an
 * HttpURLConnection, writes any body, reads status and headers, lets the handler parse the
 * response stream and reports the exchange to the sniffer on success and on each failure path.
 * call() then picks onSuccess or onError on the handler from the finished response.
 */
package com.fyber.fairbid.http.connection

import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import androidx.annotation.WorkerThread
import com.fyber.fairbid.AuctionResponseException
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
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.zip.GZIPInputStream

class HttpConnection<V> private constructor(builder: Builder<V>) : Callable<HttpResponse<V>> {
    private val url: URL? = builder.url
    private val body: String? = builder.body
    private val contentType: String? = builder.contentType
    private val headers: Map<String, String> = builder.headers
    private val responseHandler: ResponseHandler<V>? = builder.responseHandler
    private val shouldAddCookies: Boolean = builder.shouldAddCookies
    private val userAgentProvider: UserAgentProvider? = builder.userAgentProvider
    /**
     * Defaults to a NoOpRequestSniffer in the builder, so sniff calls need no null check.
     */
    private val requestSniffer: RequestSniffer = builder.requestSniffer

    /**
     * A null URL is allowed here; call() turns it into an error response instead of throwing.
     */
    class Builder<T>(internal val url: URL?) {
        internal var body: String? = null
            private set
        internal var contentType: String? = null
            private set
        /**
         * Keyed by header name, so adding the same name again replaces the earlier value.
         */
        internal val headers: MutableMap<String, String> = HashMap()
        internal var responseHandler: ResponseHandler<T>? = null
            private set
        internal var shouldAddCookies: Boolean = false
            private set
        internal var userAgentProvider: UserAgentProvider? = null
            private set
        internal var requestSniffer: RequestSniffer = NoOpRequestSniffer()
            private set

        /**
         * Sets body and content type together; a later withContentType call overrides the type,
         * and a non-empty body makes writeBody switch the request to POST.
         */
        fun withPostBodyProvider(postBodyProvider: PostBodyProvider) = apply {
            body = postBodyProvider.content
            contentType = postBodyProvider.contentType
        }

        fun withContentType(contentType: String) = apply {
            this.contentType = contentType
        }

        fun addHeader(name: String, value: String) = apply {
            // Headers with an empty name are dropped silently.
            if (!name.isNullOrEmpty()) {
                headers[name] = value
            }
        }

        fun addHeaders(headers: Map<String, String>) = apply {
            // Merges without the empty-name check of addHeader; on a duplicate key the incoming
            // value wins.
            this.headers += headers
        }

        fun withResponseHandler(responseHandler: ResponseHandler<T>) =
            apply {
                this.responseHandler = responseHandler
            }

        /**
         * One flag drives both sending stored cookies in applyCookies and saving returned cookies
         * in storeCookies.
         */
        fun addCookies() = apply {
            this.shouldAddCookies = true
        }

        fun withUserAgentProvider(userAgentProvider: UserAgentProvider) = apply {
            this.userAgentProvider = userAgentProvider
        }

        fun addRequestSniffer(requestSniffer: RequestSniffer) = apply {
            this.requestSniffer = requestSniffer
        }

        fun build() = HttpConnection(this)
    }

    @WorkerThread
    override fun call(): HttpResponse<V> {
        val response = if (url == null) {
            HttpResponse.Builder<V>()
                .setErrorString("The url is null.")
                .build()
        } else {
            sendRequest(url)
        }
        // Report back on the handler
        responseHandler?.let { handler ->
            if (response.responseCode in 200..299 && response.errorMessage.isNullOrEmpty()) {
                handler.onSuccess(response.responseCode, response.headers, response.content)
            } else {
                handler.onError(
                    response.responseCode,
                    response.headers,
                    response.content,
                    response.errorMessage,
                )
            }
        }
        // The response is returned whether or not a handler exists, and the handler runs on
        // whatever thread executes call().
        return response
    }

    fun trigger(executor: ExecutorService): Future<HttpResponse<V>> {
        // The Future resolves to the same HttpResponse that call() returns.
        return executor.submit(this)
    }

    private fun sendRequest(url: URL): HttpResponse<V> {
        val responseBuilder = HttpResponse.Builder<V>()

        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        try {
            // All request properties are set before writeBody, because writing the body opens the
            // output stream and connects, after which HttpURLConnection rejects further property
            // changes.
            connection = (url.openConnection() as HttpURLConnection).apply {
                // Both timeouts are 60 × 1000 = 60000 milliseconds.
                connectTimeout = 60 * 1000
                readTimeout = 60 * 1000
                // If there is no provider, or it returns null or an empty string, no User-Agent is
                // set and the platform default applies.
                userAgentProvider?.get()?.let { userAgent ->
                    if (!userAgent.isNullOrEmpty()) {
                        setRequestProperty(USER_AGENT_HEADER, userAgent)
                    }
                }
                applyContentType(this)
                // addRequestProperty appends, so a builder header named Content-Type adds a second
                // value instead of replacing the one from applyContentType.
                applyHeaders(this)
                applyCookies(this, url)
                writeBody(this)
            }

            // Reading header fields connects and sends the request if writeBody has not already
            // done so.
            val responseHeaders = connection.headerFields
            storeCookies(url, responseHeaders)

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            responseBuilder.setResponseCode(responseCode)
                .setHeaders(responseHeaders)
            // Without a handler the response stream is never opened, and the response carries no
            // content.
            responseHandler?.let { handler ->
                 inputStream = openResponseStream(connection, responseHeaders).also { inputStream = it }.apply {
                     // A null result from process leaves the content unset; a non-null result on a
                     // code of 400 or more also becomes the error string, which steers call() to
                     // onError.
                     handler.process(responseCode, responseMessage, this)?.let<V, Unit> {
                         responseBuilder.setContent(it)
                         if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                             responseBuilder.setErrorString(it.toString())
                         }
                     }
                 }
            }

            // The sniffer gets the builder's headers and the user agent read back from the
            // connection, not every property actually sent.
            return responseBuilder.build().apply {
                requestSniffer.sniff(
                    url,
                    connection.requestMethod,
                    connection.getRequestProperty(USER_AGENT_HEADER),
                    this@HttpConnection.headers,
                    body,
                    this
                )
            }
        } catch (error: AuctionResponseException) {
            Logger.error("HttpConnection - There was an error while parsing the response - ${error.message}", error)
            // Code and headers stored before the parse failure stay in the builder, so the
            // response can pair a 2xx code with this error text.
            val errorMessage = error.message ?: ""
            responseBuilder.setErrorString(errorMessage)
            return responseBuilder.build().apply {
                // The connection is null here only if openConnection itself failed.
                connection?.let {
                    requestSniffer.sniff(
                        url,
                        it.requestMethod,
                        it.getRequestProperty(USER_AGENT_HEADER),
                        this@HttpConnection.headers,
                        body,
                        this
                    )
                }
            }
        } catch (error: Exception) {
            Logger.error("HttpConnection - There was an error with the connection - ${error.message}", error)
            val errorMessage = error.message ?: ""
            responseBuilder.setErrorString(errorMessage)
            // Reading responseCode can throw again when no response arrived; the code is then left
            // at the builder's default.
            if (connection != null) {
                try {
                    responseBuilder.setResponseCode(connection.responseCode)
                } catch (e: IOException) {
                    // No response code available
                }
            } else {
                // With no connection object at all, 500 stands in as the response code.
                responseBuilder.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR)
            }

            return responseBuilder.build().apply {
                if (connection != null) {
                    requestSniffer.sniff(
                        url,
                        connection.requestMethod,
                        connection.getRequestProperty(USER_AGENT_HEADER),
                        this@HttpConnection.headers,
                        body,
                        this
                    )
                } else {
                    // Without a connection the method cannot be read back, so it is inferred from
                    // whether a body is present.
                    val userAgent = userAgentProvider?.get()
                    requestSniffer.sniff(
                        url,
                        if (body != null) "POST" else "GET",
                        userAgent,
                        this@HttpConnection.headers,
                        body,
                        this
                    )
                }
            }
        } finally {
            // Runs after the return value is built and sniffed; the stream is closed before the
            // connection is released.
            inputStream?.close()
            connection?.disconnect()
        }
    }

    private fun applyContentType(connection: HttpURLConnection) {
        if (!contentType.isNullOrEmpty()) {
            connection.setRequestProperty(CONTENT_TYPE_HEADER, contentType)
        }
    }

    private fun applyHeaders(connection: HttpURLConnection) {
        headers.forEach { (key, value) ->
            connection.addRequestProperty(key, value)
        }
    }

    private fun applyCookies(connection: HttpURLConnection, url: URL) {
        if (shouldAddCookies) {
            CookieManager.getInstance().run {
                // Cookies are read and stored by full URL.
                val cookies: String? = getCookie(url.toString())
                // An empty cookie string adds no header.
                if(!cookies.isNullOrEmpty()){
                    connection.addRequestProperty("Cookie", cookies)
                }
            }
        }
    }

    private fun storeCookies(url: URL, headers: Map<String, List<String>>) {
        if (shouldAddCookies) {
            val cookies = mutableListOf<String>().apply {
                // Values from both cookie header names are saved against the full request URL,
                // matching how applyCookies reads them.
                addAll(extractHeader(headers, "Set-Cookie"))
                addAll(extractHeader(headers, "Set-Cookie2"))
            }
            val cookieManager = CookieManager.getInstance()
            cookies.forEach { cookie -> cookieManager.setCookie(url.toString(), cookie) }
            // From API 21 flush() persists cookies; older versions use the deprecated
            // CookieSyncManager.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.flush()
            } else {
                @Suppress("DEPRECATION")
                CookieSyncManager.getInstance().sync()
            }
        }
    }

    @Throws(IOException::class)
    private fun writeBody(connection: HttpURLConnection) {
        // A null or empty body writes nothing and leaves the method at its default GET.
        if (!body.isNullOrEmpty()) {
            val postData = body.toByteArray(charset("UTF-8"))

            // We need to update all those request parameters
            connection.apply {
                doOutput = true
                requestMethod = "POST"
                // The length is the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes.
                setFixedLengthStreamingMode(postData.size)

                // Writing the body
                outputStream.use {
                    // use closes the output stream once the bytes are written, finishing the
                    // request body.
                    it.write(postData, 0, postData.size)
                }
            }
        }
    }

    companion object {
        const val CONTENT_TYPE_HEADER = "Content-Type"
        const val USER_AGENT_HEADER = "User-Agent"
        const val ACCEPT_ENCODING = "Accept-Encoding"
        const val CONTENT_ENCODING = "Content-Encoding"
        const val ENCODING_GZIP = "gzip"
        const val DEFAULT_SCHEME = "https"

        /**
         * Opens the response stream: the error stream for response codes of 400 and above,
         * the input stream otherwise.
         *
         * @param connection the connection to open a response stream for
         * @return the response stream, already wrapped with a [GZIPInputStream] if necessary
         */
        @Throws(IOException::class)
        private fun openResponseStream(connection: HttpURLConnection, headers: Map<String, List<String>>) =
            if (connection.responseCode < 400) {
                connection.inputStream
            } else {
                connection.errorStream
            }.let { stream ->
                if (ENCODING_GZIP in extractHeader(headers, CONTENT_ENCODING)) {
                    GZIPInputStream(stream)
                } else {
                    stream
                }
            }


        private fun extractHeader(headers: Map<String, List<String>>, headerName: String): List<String> {
            // A missing header yields an empty list, so callers never handle null.
            return headers[headerName].orEmpty()
        }
    }
}
