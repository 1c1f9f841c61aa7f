/*
 * The network section of an analytics event about one waterfall entry, with a message (such as
 * the network SDK version) added.
 */
package com.fyber.fairbid

class NetworkModelInfoWithMessage(
    networkType: NetworkType,
    networkName: String,
    instanceId: String,
    position: Int?,
    networkId: Int?,
    val message: String?
) : NetworkModelInfo(networkType, networkName, instanceId, position, networkId) {
    override fun getNetworkParams(): Map<String, Any?> = super.getNetworkParams() + ("message" to message)
}
