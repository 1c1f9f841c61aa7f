/*
 * The network section of an analytics event: the parameters describing the network the event is
 * about.
 */
package com.fyber.fairbid

interface NetworkInfo {
    fun getNetworkParams(): Map<String, Any?>
}
