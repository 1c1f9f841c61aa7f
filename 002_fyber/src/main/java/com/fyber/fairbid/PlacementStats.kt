/*
 * Builds a value store of placement counters from JSON, reading each of three integer fields
 * through a filter that accepts only zero or more; a null object adds nothing.
 */
package com.fyber.fairbid

import org.json.JSONObject

class PlacementStats(json: JSONObject?) : ValueStore() {
    init {
        json?.run {
            put("num_requests", optIntFiltered("num_requests") { it >= 0 })
            put("num_impressions", optIntFiltered("num_impressions") { it >= 0 })
            put("duration", optIntFiltered("duration") { it >= 0 })
        }
    }

    internal object Factory {
        fun create(json: JSONObject?) = PlacementStats(json)
    }
}
