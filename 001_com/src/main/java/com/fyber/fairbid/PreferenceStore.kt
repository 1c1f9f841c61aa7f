/*
 * A process-wide key-value store for values that several components must agree on for the life of
 * the process, such as the offer wall session: every instance reads and writes the same map.
 */
package com.fyber.fairbid

import java.util.concurrent.ConcurrentHashMap

class PreferenceStore {

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrPut(key: String, defaultValue: () -> T): T =
        values.getOrPut(key) { defaultValue() } as T

    private companion object {
        val values = ConcurrentHashMap<String, Any>()
    }
}
