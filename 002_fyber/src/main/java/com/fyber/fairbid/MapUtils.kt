package com.fyber.fairbid

import android.os.Build

import java.util.HashMap

internal object MapUtils {

    /**
     * Fetches the value for the key from the [HashMap] with backwards compatibility.
     *
     * Uses the default [Map.getOrDefault] if the API is 28 or higher,
     * otherwise it emulates its behavior.
     *
     * **NOTE**: will fail to work properly if the map contains a `null`
     * value.
     */
    @JvmStatic
    fun getOrDefaultCompat(map: HashMap<Any?, Any?>, key: Any?): Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Absent keys come back as MissingValue.UNKNOWN, so callers can tell a missing entry from
        // a stored value.
        map.getOrDefault(key, MissingValue.UNKNOWN)
    } else {
        map.get(key) ?: MissingValue.UNKNOWN
    }
}
