/*
 * Stores per-network settings in a private preferences file named after the network's canonical
 * name; apply() writes asynchronously, so the call returns before the value is on disk.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import com.fyber.fairbid.mediation.Network

internal class NetworkPreferences(network: Network, context: Context) {

    val preferences: SharedPreferences =
        context.getSharedPreferences("fairbid.${network.canonicalName}", Context.MODE_PRIVATE)

    fun setTestModeEnabled(enabled: Boolean) {
        preferences
            .edit()
            .putBoolean("test_mode_enabled", enabled)
            .apply()
    }
}
