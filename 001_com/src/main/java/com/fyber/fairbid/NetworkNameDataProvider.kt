/*
 * Exposes the network name as a single network_name parameter.
 */
package com.fyber.fairbid

internal class NetworkNameDataProvider(val networkName: String) : NetworkInfo {
    override fun getNetworkParams(): Map<String, String> = mapOf("network_name" to networkName)
}
