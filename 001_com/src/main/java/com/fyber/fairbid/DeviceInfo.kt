/*
 * The connection type reported with every analytics event: "wifi", "cellular", "ethernet",
 * "other" or "none" (no network), or "unknown" when it cannot be read.
 */
package com.fyber.fairbid

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object DeviceInfo {
    @JvmStatic
    fun collect(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"
        return try {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: SecurityException) {
            // ACCESS_NETWORK_STATE is not granted
            "unknown"
        }
    }
}
