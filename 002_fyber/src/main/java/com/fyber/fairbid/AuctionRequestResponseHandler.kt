/*
 * Handles the HTTP response to an auction request and completes a SettableFuture with either an
 * AuctionResponse or an exception. process runs first: it records the status code and returns null
 * for 204. Otherwise it parses JSON through the interface's default, and parse errors become
 * AuctionResponseException. onSuccess or onError then completes the future. responseCode and
 * errorMessage stay readable by callers after the request.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

internal class AuctionRequestResponseHandler(completionFuture: SettableFuture<AuctionResponse>
) : JsonObjectResponseHandler {
    private val completionFuture: SettableFuture<AuctionResponse> = completionFuture
    /**
     * Stays -1 until process has run.
     */
    var responseCode = -1
    var errorMessage: String? = null

    @Throws(IOException::class, JSONException::class)
    override fun process(statusCode: Int, message: String?, inputStream: InputStream): JSONObject? {
        responseCode = statusCode
        // A 204 has no body, so parsing is skipped. onSuccess later substitutes an empty
        // JSONObject.
        if (statusCode == 204) {
            return null
        }
        try {
            return super.process(statusCode, message, inputStream)
        } catch (error: JSONException) {
            Logger.error(
                "AuctionRequestResponseHandler - There was an error while parsing the response - ${error.message}",
                error
            )
            errorMessage = error.message
            // The exception carries the status code and HTTP message, for example "500 Server
            // Error". errorMessage keeps the parser's own text.
            throw AuctionResponseException(statusCode, "$statusCode $message")
        } catch (error: IOException) {
            // I/O failures are recorded and then rethrown unchanged.
            errorMessage = error.message
            throw error
        }
    }

    override fun onSuccess(statusCode: Int, headers: MutableMap<Any?, Any?>, jsonResponse: Any?) {
        Logger.debug("AuctionRequestResponseHandler - onSuccess")
        val headersString = FairBidHttpUtils.concatenateListIntoString(headers)
        if (statusCode == 204) {
            Logger.debug("Auction replied with a 204 (no fill)")
        }
        // A null body, such as after a 204, becomes an empty JSONObject, so AuctionResponse never
        // receives null.
        completionFuture.set(
            AuctionResponse(
                statusCode, headersString, (jsonResponse as JSONObject?) ?: JSONObject()
            )
        )
    }

    override fun onError(
        statusCode: Int,
        headers: MutableMap<Any?, Any?>,
        jsonResponse: Any?,
        errorMessage: String?
    ) {
        Logger.debug("AuctionRequestResponseHandler - onError")
        val loggedMessage = """
            AuctionRequestResponseHandler - auction request Failed: 
            Status code: $statusCode
            Error message: $errorMessage
            Server response:
            ${Utils.safeJsonPrettyPrint(jsonResponse as JSONObject?)}
            """.trimIndent()

        val headersString = FairBidHttpUtils.concatenateListIntoString(headers)
        Logger.error(loggedMessage)
        // A 2xx status here means the server answered but the response was rejected, so 200 yields
        // AuctionResponseException. Any other status, such as 500, yields AuctionHttpException.
        when (statusCode) {
            in 200..299 -> completionFuture.setException(
                AuctionResponseException(
                    statusCode, errorMessage
                )
            )
            else -> completionFuture.setException(
                AuctionHttpException(
                    statusCode, errorMessage
                )
            )
        }
    }
}
