/*
 * The result of one HttpConnection call: status code, response headers, the content the response
 * handler made of the body, and an error message when the call or the parsing failed. Built with
 * its Builder.
 */
package com.fyber.fairbid.http.responses

class HttpResponse<V> private constructor(builder: Builder<V>) {
    val responseCode: Int = builder.responseCode
    val headers: Map<String, List<String>> = builder.headers
    val content: V? = builder.content
    val errorMessage: String? = builder.errorMessage

    class Builder<V> {
        internal var responseCode: Int = 0
        internal var headers: Map<String, List<String>> = emptyMap()
        internal var content: V? = null
        internal var errorMessage: String? = null

        fun setResponseCode(responseCode: Int): Builder<V> = apply { this.responseCode = responseCode }

        /**
         * HttpURLConnection keys the status line under null; only named headers are kept.
         */
        fun setHeaders(headers: Map<String?, List<String>>): Builder<V> = apply {
            this.headers = headers.filterKeys { it != null }.mapKeys { it.key!! }
        }

        fun setContent(content: V): Builder<V> = apply { this.content = content }

        fun setErrorString(errorMessage: String): Builder<V> = apply { this.errorMessage = errorMessage }

        fun build(): HttpResponse<V> = HttpResponse(this)
    }

    override fun toString(): String =
        "HttpResponse(responseCode=$responseCode, errorMessage=$errorMessage, content=$content)"
}
