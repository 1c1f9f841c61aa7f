/*
 * Exposes the network name as a one-entry map under network_name.
 */
package com.fyber.fairbid

internal class NetworkNameParams(private val networkName: String) : AdEventListener2 {
    override fun asMap(): Map<String, *> {
        return mapOf("network_name" to networkName)
    }
}
