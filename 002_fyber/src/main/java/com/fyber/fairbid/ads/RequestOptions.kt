package com.fyber.fairbid.ads

/**
 * Request options for the ad type. This is meant to be extended by the specialized options types
 * with more specific modifiers.
 */
open class RequestOptions {
    /**
     * Defaults to empty. A plain property, so the assigned map is kept by reference with no size
     * limit.
     */
    var customParameters: Map<String, String> = emptyMap()
}
