/*
 * Copies the enabled flag and the app token from the JSON into the parameter store; a JSON null
 * token is dropped and any other token is converted to a string.
 */
package com.fyber.fairbid

import org.json.JSONObject

class AppSettings(jsonObject: JSONObject?) : ParameterStore() {

    init {
        if (jsonObject != null) {
            put("enabled", jsonObject.optBooleanOrNull("enabled"))
            put(
                "app_token",
                jsonObject.opt("app_token")?.takeUnless { it == JSONObject.NULL }?.toString()
            )
        }
    }
}
