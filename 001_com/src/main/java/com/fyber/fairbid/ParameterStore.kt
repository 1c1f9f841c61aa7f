/*
 * Holds string-keyed configuration values. When a key has no non-null value, the lookup asks a
 * chain of default providers before returning the caller's default.
 */
package com.fyber.fairbid

/**
 * Key-value store for configuration values. Lookups can fall back
 * to a provider of default values.
 */
abstract class ParameterStore {

    /**
     * Rejects a provider whose chain already contains this store. For example, after
     * A.setDefaultValueProvider(B), calling B.setDefaultValueProvider(A) throws because A's chain
     * reaches B.
     */
    @Throws(CircularProviderException::class)
    fun setDefaultValueProvider(provider: ParameterStore) {
        if (provider.isProviderInChain(this)) {
            throw CircularProviderException()
        }
        defaultValueProvider = provider
    }

    private val values: MutableMap<String, Any?> = HashMap()
    private var defaultValueProvider: ParameterStore? = null

    internal fun put(key: String, value: Any?) {
        values[key] = value
    }

    internal open operator fun <T> get(key: String): T? = get(key = key, default = null)

    internal open operator fun <T> get(
        key: String,
        default: T
    ): T {
        val value = values[key]
        // A stored null counts as missing and falls through to the providers. The cast is
        // unchecked, so a wrong T only fails where the value is used.
        return if (value != null) {
            value as T
        } else {
            defaultValueProvider?.get<T>(key) ?: default
        }
    }

    /**
     * Walks the provider chain recursively, comparing each provider by equals.
     */
    fun isProviderInChain(store: ParameterStore): Boolean {
        return if (defaultValueProvider != null) {
            if (defaultValueProvider == store) {
                true
            } else {
                defaultValueProvider!!.isProviderInChain(store)
            }
        } else {
            false
        }
    }
}
