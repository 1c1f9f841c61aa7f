/*
 * Holds one network's fetch outcome, instance and price, which may be null.
 */
package com.fyber.fairbid

class WaterfallNetworkResult(
    @JvmField val fetchStatus: FetchStatus,
    @JvmField val networkName: String,
    @JvmField val networkInstanceId: String,
    @JvmField val price: Double?
)
