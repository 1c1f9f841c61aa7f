/*
 * The network section of an analytics event that concerns the ad unit as a whole (no single
 * network was involved): only the ad unit's network type value, as the ad unit gives it.
 */
package com.fyber.fairbid

class AdUnitNetworkInfo(val networkType: Int) : NetworkInfo {
    override fun getNetworkParams(): Map<String, Any?> = mapOf("network_type" to networkType)
}
