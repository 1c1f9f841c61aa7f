/*
 * Loads each key's nested JSON object into the store as a JsonValue, with the given default
 * serving keys that are missing.
 */
package com.fyber.fairbid

import org.json.JSONObject

internal class JsonDefaultsMap(json: JSONObject?, private val default: JsonValue) : ValueStore() {
    init {
        setDefaultValueProvider(FallbackValueStore(default))
        // A null json leaves only the defaults; a value that is not an object makes getJSONObject
        // throw JSONException.
        json?.keys()?.forEach { key ->
            put(key, JsonValue.JsonValueFactory.create(json.getJSONObject(key), default))
        }
    }
    object JsonDefaultsMapFactory {
        fun create(json: JSONObject?, default: JsonValue) = JsonDefaultsMap(json, default)
    }
}
