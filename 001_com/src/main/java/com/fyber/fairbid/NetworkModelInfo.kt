/*
 * The network section of an analytics event about one waterfall entry: the kind of network, its
 * name, the instance, its position in the waterfall and the network id, when known.
 */
package com.fyber.fairbid

open class NetworkModelInfo(
    val networkType: NetworkType,
    val networkName: String,
    val instanceId: String,
    val position: Int?,
    val networkId: Int?
) : NetworkInfo {
    override fun getNetworkParams(): Map<String, Any?> = mapOf(
        "network_type" to networkType.name.lowercase(),
        "network_name" to networkName,
        "instance_id" to instanceId,
        "position" to position,
        "network_id" to networkId
    )
}
