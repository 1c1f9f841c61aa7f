/*
 * Wraps fetch options as a function that starts an adapter's fetch with them when invoked.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchOptions

internal class FetchOptionsAdapterAction(val fetchOptions: FetchOptions) :
    (FetchAdapter) -> Unit {
    override fun invoke(adapter: FetchAdapter) {
        adapter.fetch(fetchOptions)
    }
}
