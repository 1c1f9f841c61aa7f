/*
 * A network as the app sees it in start callbacks: its public name and the adapter's version
 * (null when not known). renamedNetworks turns a network's internal (canonical) name into that
 * public name; a name that matches no known network is kept as it is.
 */
package com.fyber.fairbid.ads.mediation

import com.fyber.fairbid.mediation.Network

data class MediatedNetwork(val name: String, val version: String?)

fun renamedNetworks(name: String): String =
    Network.values().firstOrNull { it.canonicalName.equals(name, ignoreCase = true) }?.marketingName
        ?: name
