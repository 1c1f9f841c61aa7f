/*
 * Keeps, in its own preferences file, how many times the SDK was started (in all, for the current
 * app version and for the current SDK version) and when the first of those starts happened. When
 * the app or SDK version changes, the counters and first-start times of the old version are reset.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import com.fyber.FairBid

class SdkStartCounters(context: Context, versionInfo: VersionInfo) {

    val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    init {
        val editor = preferences.edit()
        if (preferences.getString(KEY_APP_VERSION, null) != versionInfo.appVersion) {
            editor.putString(KEY_APP_VERSION, versionInfo.appVersion)
                .remove("num_app_version_starts")
                .remove("first_app_version_start_timestamp")
        }
        if (preferences.getString(KEY_SDK_VERSION, null) != FairBid.SDK_VERSION) {
            editor.putString(KEY_SDK_VERSION, FairBid.SDK_VERSION)
                .remove("num_sdk_version_starts")
                .remove("first_sdk_version_start_timestamp")
        }
        editor.apply()
    }

    fun setFirstAppVersionStartTimestamp(timestamp: Long) =
        preferences.edit().putLong("first_app_version_start_timestamp", timestamp).apply()

    fun setFirstSdkStartTimestamp(timestamp: Long) =
        preferences.edit().putLong("first_sdk_start_timestamp", timestamp).apply()

    fun setFirstSdkVersionStartTimestamp(timestamp: Long) =
        preferences.edit().putLong("first_sdk_version_start_timestamp", timestamp).apply()

    companion object {
        private const val PREFERENCES_NAME = "fairbid.sdk_starts"
        private const val KEY_APP_VERSION = "app_version"
        private const val KEY_SDK_VERSION = "sdk_version"
    }
}
