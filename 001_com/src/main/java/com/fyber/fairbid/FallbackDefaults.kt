/*
 * The fallback event of a fill that came from the placement request itself, with no fallback;
 * DEFAULT is the one instance, also reported when a request has no fallback event.
 */
package com.fyber.fairbid

class FallbackDefaults private constructor() : FallbackEvent(false, "None", "none", null) {
    companion object {
        @JvmField
        val DEFAULT = FallbackDefaults()
    }
}
