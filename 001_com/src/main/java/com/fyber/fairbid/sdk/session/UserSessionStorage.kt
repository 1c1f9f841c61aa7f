/*
 * Keeps the past user sessions in shared preferences, newest first, so the auction requests of a
 * later app start still carry them.
 */
package com.fyber.fairbid.sdk.session

import android.content.Context
import android.content.SharedPreferences
import com.fyber.fairbid.internal.Logger
import org.json.JSONArray
import org.json.JSONException

class UserSessionStorage(private val preferences: SharedPreferences) {

    @Synchronized
    fun loadSessions(): List<UserSession> {
        val stored = preferences.getString(KEY_SESSIONS, null) ?: return emptyList()
        return try {
            val array = JSONArray(stored)
            (0 until array.length()).map { UserSession.fromJson(array.getJSONObject(it)) }
        } catch (e: JSONException) {
            Logger.error("UserSessionStorage - the stored sessions cannot be read", e)
            emptyList()
        }
    }

    /**
     * Puts the session in front of the stored ones and keeps at most maxSessions of them.
     */
    @Synchronized
    fun storeSession(session: UserSession, maxSessions: Int) {
        val sessions = (listOf(session) + loadSessions().filter { it.id != session.id }).take(maxSessions.coerceAtLeast(0))
        val array = JSONArray()
        sessions.forEach { array.put(it.toJson()) }
        preferences.edit().putString(KEY_SESSIONS, array.toString()).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "fairbid.user_sessions"
        private const val KEY_SESSIONS = "sessions"

        @JvmStatic
        fun sharedPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
