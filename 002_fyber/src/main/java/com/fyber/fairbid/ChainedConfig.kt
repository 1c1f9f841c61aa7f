/*
 * Stores configuration values by string key. When a key has no non-null value here, it walks a
 * chain of fallback ChainedConfig instances before settling on the caller's default.
 */
package com.fyber.fairbid

internal abstract class ChainedConfig {
    private val values: HashMap<String, Any?> = HashMap()
    private var defaultValueProvider: ChainedConfig? = null

    class CyclicDefaultException : Throwable()

    @Throws(CyclicDefaultException::class)
    fun setDefaultValueProvider(defaultValueProvider: ChainedConfig) {
        /**
         * Rejects the provider when its own fallback chain already reaches this instance, since
         * linking it would make lookups loop.
         */
        if (defaultValueProvider.containsProvider(this)) {
            throw CyclicDefaultException()
        }
        this.defaultValueProvider = defaultValueProvider
    }

    internal fun put(key: String, value: Any?) {
        values[key] = value
    }

    internal open operator fun <T> get(key: String): T? = get(key, null)

    internal open operator fun <T> get(key: String, defaultValue: T?): T? {
        // A stored null counts as absent. Example: if this lacks "x" and its provider holds 5,
        // get("x", 1) gives 5; if neither holds it, 1.
        return values[key]?.let { value ->
            @Suppress("UNCHECKED_CAST")
            return value as T
        } ?: defaultValueProvider?.get<T?>(key) ?: defaultValue
    }

    fun containsProvider(defaultValueProvider: ChainedConfig): Boolean =
        this.defaultValueProvider?.let {
            (it === defaultValueProvider) || it.containsProvider(defaultValueProvider)
        } ?: false
}
