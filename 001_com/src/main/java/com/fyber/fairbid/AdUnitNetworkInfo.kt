/*
 * The network section of an analytics event that concerns the ad unit as a whole (no single
 * network was involved): only the kind of network of the ad unit.
 */
package com.fyber.fairbid

class AdUnitNetworkInfo(val networkType: NetworkType) : NetworkInfo {
    override fun getNetworkParams(): Map<String, Any?> = mapOf("network_type" to networkType.name.lowercase())
}
