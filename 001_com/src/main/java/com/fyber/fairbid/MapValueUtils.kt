/*
 * Looks up key and yields AdapterErrorCode.UNKNOWN when it is absent; below API 28, a stored null
 * also becomes UNKNOWN.
 */
package com.fyber.fairbid

import android.os.Build

internal object MapValueUtils {

    fun getValueOrUnknown(map: HashMap<String, Any?>, key: String): AdapterErrorCode = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> map.getOrDefault(
            key,
            AdapterErrorCode.UNKNOWN
        )
        else -> map[key] ?: AdapterErrorCode.UNKNOWN
    } as AdapterErrorCode

}
