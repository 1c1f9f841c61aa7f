/*
 * Values the SDK keeps for the life of the process, shared by every component handed this store.
 * The offer wall session keeps its id and start time here, so all its readers see one session.
 */
package com.fyber.fairbid

import java.util.concurrent.ConcurrentHashMap

class PreferenceStore {
    private val values = ConcurrentHashMap<String, Any>()

    /**
     * The value under key, created by create and stored on the first call.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrPut(key: String, create: () -> T): T = values.getOrPut(key, create) as T
}
