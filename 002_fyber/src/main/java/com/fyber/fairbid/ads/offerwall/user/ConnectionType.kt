package com.fyber.fairbid.ads.offerwall.user

/**
 * Currently connected network
 *
 */
enum class ConnectionType {
    /**
     * Each constant must be a value in ConnectionTypeMapping, or setting connectionType throws.
     */
    WIFI, CELLULAR
}
