/*
 * Adds JSON read helpers that return null rather than a default when a value is missing or
 * unsuitable.
 */
package com.fyber.fairbid

import org.json.JSONObject

fun JSONObject.optBooleanOrNull(key: String): Boolean? {
    val value = optString(key)
    // Matching ignores case, so "TRUE" gives true. Any other text, including a missing key, gives
    // null.
    return when (value.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

fun JSONObject.optIntIf(key: String, predicate: (value: Int) -> Boolean): Int? {
    // A missing key reaches the predicate as Int.MIN_VALUE, so the predicate must reject that
    // value to get null.
    val value = optInt(key, Int.MIN_VALUE)
    return if (predicate(value)) value else null
}
