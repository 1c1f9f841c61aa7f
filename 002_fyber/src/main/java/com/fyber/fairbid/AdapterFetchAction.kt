/*
 * Wraps FetchOptions as a function that loads them into a given AmazonInterstitialAdapter.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchOptions

class AdapterFetchAction(private val options: FetchOptions) :
    (AmazonInterstitialAdapter) -> Unit {

    override fun invoke(adapter: AmazonInterstitialAdapter) {
        adapter.load(options)
    }
}
