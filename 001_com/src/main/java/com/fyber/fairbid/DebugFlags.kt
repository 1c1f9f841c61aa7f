/*
 * Process-wide debug switch. FairBid.enableLogs turns it on before start; the ad-transparency
 * interceptors then log what they extract.
 */
package com.fyber.fairbid

object DebugFlags {
    @JvmField
    @Volatile
    var enabled: Boolean = false
}

/**
 * The interceptors of some networks read the same switch under this name.
 */
typealias DebugConfig = DebugFlags
