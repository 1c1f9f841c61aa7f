/*
 * Optional JSON readers that return null instead of a default. NaN and Integer.MIN_VALUE serve as
 * missing-value markers.
 */
package com.fyber.fairbid

import org.json.JSONObject

/**
 * Accepts true or false in any letter case, so "TRUE" gives true and "yes" gives null.
 */
fun JSONObject.optBooleanLenient(key: String): Boolean? {
    val value = optString(key).lowercase()
    return value.toBoolean().takeIf {
        (value == "false" || value == "true")
    }
}

fun JSONObject.optFallbackThresholdOnRequest(): Double? {
    return optDouble("fallback_threshold_on_request", Double.NaN)
        .takeIf { !it.isNaN() }
}

fun JSONObject.optIntFiltered(key: String, predicate: (Int) -> Boolean): Int? {
    return optInt(key, Integer.MIN_VALUE).takeIf(predicate)
}
