package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchOptions

/**
 * Requests a fetch for a given [FetchOptions] to [AmazonBannerAdapter] instances
 */
class FetchOptionsDispatcher(private val fetchOptions: FetchOptions)
    : (AmazonBannerAdapter) -> Unit {

    /**
     * The same fetchOptions are passed to every adapter this is applied to.
     */
    override fun invoke(adapter: AmazonBannerAdapter) {
        adapter.load(fetchOptions)
    }
}
