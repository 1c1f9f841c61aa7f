/*
 * The fallback event of a fill that needed no fallback: not a fallback, with no name, type or
 * reason. DEFAULT is the one instance.
 */
package com.fyber.fairbid

class FallbackDefaults private constructor() : FallbackEvent(false, null, null, null) {
    companion object {
        @JvmField
        val DEFAULT = FallbackDefaults()
    }
}
