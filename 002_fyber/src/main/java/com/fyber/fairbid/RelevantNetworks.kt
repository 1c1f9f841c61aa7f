/*
 * Exposes the given linked list as a read-only List without copying it.
 */
package com.fyber.fairbid

import java.util.LinkedList

class RelevantNetworks(relevantNetworks: LinkedList<AdapterStatus>) {
    val networks: List<AdapterStatus> = relevantNetworks
}
