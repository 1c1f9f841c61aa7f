/*
 * The crash reporting store: its preferences hold the should_report switch and the last crash
 * event, which is written (synchronously, as the process may be about to die) before the event is
 * sent.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ExecutorService

class CrashReportUtils(context: Context, private val executor: ExecutorService) {

    val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun submit(event: AnalyticsEvent) {
        preferences.edit().putString(KEY_CRASH_EVENT, event.toJson().toString()).commit()
    }

    /**
     * The crash event stored last, if any, as JSON text.
     */
    val persistedEvent: String?
        get() = preferences.getString(KEY_CRASH_EVENT, null)

    fun clearPersisted() {
        executor.execute { preferences.edit().remove(KEY_CRASH_EVENT).apply() }
    }

    companion object {
        private const val PREFERENCES_NAME = "fairbid.crash_report"
        private const val KEY_CRASH_EVENT = "crash_event"
    }
}
