/*
 * The network section of a Test Suite analytics event about one network instance: the network's
 * name and the instance id.
 */
package com.fyber.fairbid

class NetworkInstanceDetails(val networkName: String, val instanceId: String) : NetworkInfo {
    override fun getNetworkParams(): Map<String, Any?> = mapOf(
        "network_name" to networkName,
        "instance_id" to instanceId
    )
}
