/*
 * A cached ad the exchange's winning bid is loaded into: the Marketplace adapter hands it the fetch
 * future, the auction response body and the response headers, and the bridge's load callback
 * completes the future with this ad or with the load failure.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import org.json.JSONObject

interface ActivityAwareAd : CachedAd {
    fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    )
}
