/*
 * Groups resolved dependency coordinates by network, keeping every entry in the order collected.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork

/**
 * The resolved dependencies of each network, as the host collects them.
 */
class TpnInfoCollector {
    val tpnInfoMap: MutableMap<MediationNetwork, MutableList<TpnInfo>> = mutableMapOf()

    fun collect(network: MediationNetwork, tpnInfo: TpnInfo) {
        // A network's list is created on its first entry, and duplicate entries are kept.
        tpnInfoMap.getOrPut(network) { mutableListOf() }.add(tpnInfo)
    }

    /**
     * A network that was never collected gives an empty list, not null.
     */
    fun getTpnInfoFor(network: MediationNetwork): List<TpnInfo> = tpnInfoMap[network].orEmpty()

    data class TpnInfo(val group: String, val name: String, val version: String)
}
