/*
 * Builds a device identifier from the build product name and the Android ID, e.g. product p and ID
 * 42 give "p_42"; if either value or the context is missing, it returns "unknown".
 */
package com.fyber.fairbid

import android.os.Build
import android.provider.Settings

internal class DeviceIdSupplier(
    private val deviceInfo: IdUtils,
) : () -> String {
    override fun invoke(): String {
        val productName = Build.PRODUCT
        val androidId = deviceInfo.context?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }

        return if (productName != null && androidId != null) {
            "${productName}_${androidId}"
        } else {
            "unknown"
        }
    }
}
