package com.fyber.fairbid

/**
 * A [ChainedConfig] that answers every lookup, whatever the key, with the wrapped [delegate] itself.
 */
internal class FallbackValueStore(private val delegate: ChainedConfig) : ChainedConfig() {

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: String): T {
        return delegate as T
    }

    /**
     * defaultValue is never returned. The delegate is returned for every key.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: String, defaultValue: T): T {
        return delegate as T
    }
}
