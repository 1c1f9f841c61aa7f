/*
 * The offer wall session: a random id and the time it started, made on first read and kept in the
 * shared PreferenceStore, so every OfferWallSession over the same store reports the same session.
 */
package com.fyber.fairbid.internal

import com.fyber.fairbid.PreferenceStore
import java.util.UUID

class OfferWallSession(
    private val preferenceStore: PreferenceStore,
    private val clockHelper: Utils.ClockHelper
) {
    val sessionIdWithTimestamp: Lazy<Pair<String, Long>> = lazy {
        preferenceStore.getOrPut("offer_wall_session") {
            UUID.randomUUID().toString() to clockHelper.currentTimeMillis
        }
    }

    fun getSessionId(): String = sessionIdWithTimestamp.value.first
}
