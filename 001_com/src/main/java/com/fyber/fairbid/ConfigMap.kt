/*
 * The offer wall configuration fetched at start, by section: "one_dt_id" (OneDtIdConfig, whether
 * the one-DT id is fetched) and "quago" (AppSettings). A failed fetch gives the sections of an
 * empty answer. The 3.54.0 offer wall names it ConfigurationData and the section OneDtIdValue.
 */
package com.fyber.fairbid

import org.json.JSONObject

class ConfigMap : ParameterStore()

class OneDtIdConfig(jsonObject: JSONObject?) : ParameterStore() {
    init {
        if (jsonObject != null) {
            put("enabled", jsonObject.optBooleanOrNull("enabled"))
        }
    }
}

typealias ConfigurationData = ConfigMap
typealias OneDtIdValue = OneDtIdConfig
