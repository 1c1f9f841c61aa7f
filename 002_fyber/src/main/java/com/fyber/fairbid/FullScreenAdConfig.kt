/*
 * Copies four full-screen ad settings out of the JSON config into the inherited key-value store; a
 * null config leaves every key unset.
 */
package com.fyber.fairbid

import org.json.JSONObject

internal class FullScreenAdConfig(adConfig: JSONObject?) : SdkConfiguration(adConfig) {
    companion object {
        @JvmField
        var counter = 0
    }

    init {
        adConfig?.let { jsonObject ->
            put("display_timeout", jsonObject.opt("display_timeout"))
            // close_timeout is read through PositiveIntValidator, which accepts only values whose
            // integer part is above zero.
            put(
                "close_timeout", jsonObject.optIntFiltered(
                    "close_timeout",
                    PositiveIntValidator
                )
            )
            put("fill_cooldown_time", jsonObject.opt("fill_cooldown_time"))
            put(
                "fallback_threshold_on_request",
                jsonObject.optFallbackThresholdOnRequest()
            )
        }
    }
}
