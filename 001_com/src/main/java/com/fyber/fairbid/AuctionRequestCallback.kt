/*
 * Receives the auction HTTP answer and completes the given future with the status code, the
 * headers and the JSON body. A 204 has no body and completes with an empty object. Failures
 * complete it with an ExecutionException whose cause tells them apart: a success status with an
 * unreadable body is an AuctionBodyParseException, any other status an AuctionResponseException.
 * The last status code (demandSourceType) and error text (message) stay readable for the reports.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Logger
import org.json.JSONObject
import java.io.InputStream
import java.util.concurrent.ExecutionException

internal class AuctionRequestCallback(
    private val future: SettableFuture<AuctionRequestResponse>
) : JsonObjectResponseHandler {
    var demandSourceType = -1
    var message: String? = null

    override fun process(statusCode: Int, responseMessage: String?, inputStream: InputStream?): JSONObject? {
        demandSourceType = statusCode
        if (statusCode == 204) {
            return null
        }
        return super.process(statusCode, responseMessage, inputStream)
    }

    override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?) {
        Logger.debug("AuctionRequestCallback - onSuccess")
        future.set(
            AuctionRequestResponse(
                FairBidHttpUtils.concatenateListIntoString(headers),
                response ?: JSONObject(),
                statusCode
            )
        )
    }

    override fun onError(
        statusCode: Int,
        headers: Map<String, List<String>>,
        response: JSONObject?,
        errorMessage: String?
    ) {
        Logger.error("AuctionRequestCallback - auction request failed: status code $statusCode - $errorMessage")
        demandSourceType = statusCode
        message = errorMessage
        val cause = if (statusCode in 200..299) {
            AuctionBodyParseException(statusCode, errorMessage)
        } else {
            AuctionResponseException(statusCode, errorMessage)
        }
        future.setException(ExecutionException(errorMessage, cause))
    }
}
