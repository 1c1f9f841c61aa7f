/*
 * Persists the timestamps of a list of application exits to a private preferences file as one
 * comma-separated string, on Android R and later.
 */
package com.fyber.fairbid

import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger

/**
 * Stores the timestamps of ANR exits in the shared preferences.
 */
internal class AnrStore(contextProvider: ContextReference) {

    val preferences =
        contextProvider.requireContext().getSharedPreferences("fairbid_anr_preferences", Context.MODE_PRIVATE)

    @RequiresApi(Build.VERSION_CODES.R)
    fun saveAnrTimestamps(exitInfoList: List<ApplicationExitInfo>) {
        // Timestamps are joined with no spaces, so two exits at 1000 and 2000 give "1000,2000".
        // Each call overwrites the previous value under the same key rather than adding to it.
        val timestamps = exitInfoList.map { it.timestamp }.joinToString(",")
        preferences.edit().putString("anr_timestamps", timestamps).apply()
        Logger.debug("AnrStore - ANR timestamp is saved [$timestamps]")
    }
}
