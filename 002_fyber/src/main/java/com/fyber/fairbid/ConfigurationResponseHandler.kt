/*
 * Turns a configuration response into ConfigurationData holding only the one_dt_id entry and
 * completes the given future with it. Success and error build the data the same way, so a caller
 * waiting on the future gets a value in either case.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Utils
import com.fyber.utils.FyberLogger
import org.json.JSONObject

/**
 * The Configuration only handler.
 */
class ConfigurationResponseHandler(
        private val configFuture: SettableFuture<ConfigurationData>
) : JsonObjectResponseHandler {

    /**
     * A null response or a missing one_dt_id object passes null into OneDtIdValue rather than
     * skipping the put.
     */
    override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?) {
        val data = ConfigurationData().apply {
            put("one_dt_id", OneDtIdValue(response?.optJSONObject("one_dt_id")))
        }
        configFuture.set(data)
    }

    /**
     * Logs the status, message and pretty-printed body before building the data.
     */
    override fun onError(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?, message: String?) {
        FyberLogger.e("ConfigurationRequester", """Something went wrong with the offerwall configuration response:
                            Status code: $statusCode
                            Error message:$message
                            Server response:
                            ${Utils.safeJsonPrettyPrint(response)}""".trimIndent())
        // The configuration is still built from whatever the response contains
        val data = ConfigurationData().apply {
            put("one_dt_id", OneDtIdValue(response?.optJSONObject("one_dt_id")))
        }
        configFuture.set(data)
    }
}
