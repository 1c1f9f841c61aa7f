/*
 * Keeps the last /mediate response in the app's preferences under "config.cache", so that a
 * later start whose request fails can still apply the configuration it held.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class MediationCacheStore(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun storeConfig(response: JSONObject) {
        sharedPreferences.edit().putString(CONFIG_KEY, response.toString()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "fairbid.mediation"
        const val CONFIG_KEY = "config.cache"
    }
}
