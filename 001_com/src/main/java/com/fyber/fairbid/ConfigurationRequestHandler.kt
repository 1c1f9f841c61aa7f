/*
 * Turns the configuration HTTP response into a ConfigMap and completes the shared future with it,
 * on success and on error alike. The map always carries two entries, "one_dt_id" and "quago", each
 * built from the JSON section of the same name. On error, an empty object stands in for the
 * response.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Utils
import com.fyber.utils.FyberLogger
import org.json.JSONObject

internal class ConfigurationRequestHandler(
    private val configFuture: SettableFuture<ConfigMap>
) : JsonObjectResponseHandler {

    override fun onSuccess(
        statusCode: Int,
        headers: MutableMap<String, MutableList<String>>,
        response: JSONObject?
    ) {
        // A null body is treated as an empty object; optJSONObject then returns null for both
        // keys, and each config object is built from null.
        configFuture.set(
            (response ?: JSONObject()).let { json ->
                ConfigMap().apply {
                    put(
                        "one_dt_id",
                        OneDtIdConfig(json.optJSONObject("one_dt_id"))
                    )
                    put(
                        "quago",
                        AppSettings(json.optJSONObject("quago"))
                    )
                }
            }
        )
    }

    override fun onError(
        statusCode: Int,
        headers: MutableMap<String, MutableList<String>>,
        response: JSONObject?,
        exceptionMessage: String?
    ) {
        // After logging, the future is still set with the same two keys, so this handler never
        // leaves it pending.
        FyberLogger.e(
            TAG,
            """Something went wrong with the offerwall configuration response:
                            Status code: $statusCode
                            Error message:$exceptionMessage
                            Server response:
                            ${Utils.safeJsonPrettyPrint(response)}
                """.trimIndent()
        )

        // on error the default configuration is used
        configFuture.set(
            JSONObject().let { json ->
                ConfigMap().apply {
                    put(
                        "one_dt_id",
                        OneDtIdConfig(json.optJSONObject("one_dt_id"))
                    )
                    put(
                        "quago",
                        AppSettings(json.optJSONObject("quago"))
                    )
                }
            }
        )
    }

    companion object {
        private const val TAG = "ConfigurationRequester"
    }
}
