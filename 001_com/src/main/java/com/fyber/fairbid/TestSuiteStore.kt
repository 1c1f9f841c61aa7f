/*
 * The stored state of the Test Suite popup: whether it was dismissed for good. It is kept per app
 * version, so a new version of the app offers the popup again.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences

internal class TestSuiteStore(context: Context, appInfo: VersionInfo) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("test_suite_store_${appInfo.appVersion}", Context.MODE_PRIVATE)

    fun dismissPopupForever() {
        sharedPreferences.edit().putBoolean("was_displayed", true).apply()
    }
}
