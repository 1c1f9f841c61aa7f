/*
 * Wraps a LazyHolder as a no-argument function returning provider.get() per call.
 */
package com.fyber.fairbid.internal

class ProviderValueSupplier(val provider: LazyHolder) : () -> Any? {
    override fun invoke(): Any? {
        return provider.get()
    }
}
