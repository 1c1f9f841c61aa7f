/*
 * The offer wall session: a random id and the time it was created, made once per process and
 * kept in the preference store, so every OfferWallSession instance reports the same session.
 */
package com.fyber.fairbid.internal

import com.fyber.fairbid.PreferenceStore
import java.util.UUID

class OfferWallSession(
    private val preferenceStore: PreferenceStore,
    private val clockHelper: Utils.ClockHelper
) {
    /**
     * The session id and its creation time in milliseconds.
     */
    val sessionIdWithTimestamp: Lazy<Pair<String, Long>> = lazy {
        preferenceStore.getOrPut(SESSION_KEY) {
            Pair(UUID.randomUUID().toString(), clockHelper.getCurrentTimeMillis())
        }
    }

    fun getSessionId(): String = sessionIdWithTimestamp.value.first

    private companion object {
        const val SESSION_KEY = "offer_wall_session"
    }
}
