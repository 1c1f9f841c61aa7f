/*
 * Owns the current user session: one is started when the SDK is built and a new one whenever the
 * app comes back after a long stay in the background. The session that ends is written to the
 * storage.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Utils
import java.util.UUID

class UserSessionManager(
    val storage: UserSessionStorage,
    private val clockHelper: Utils.ClockHelper
) {
    @Volatile
    var currentSession: UserSession = newSession()
        private set

    /**
     * Ends the current session, keeping it among the past ones, and starts a new one.
     */
    @Synchronized
    fun startNewSession(maxStoredSessions: Int): UserSession {
        storage.storeSession(currentSession, maxStoredSessions)
        return newSession().also { currentSession = it }
    }

    private fun newSession(): UserSession = UserSession(UUID.randomUUID().toString(), clockHelper.currentTimeMillis)
}
