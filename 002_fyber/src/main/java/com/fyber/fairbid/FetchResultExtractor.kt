/*
 * Pulls the fetch result from an AdRequestFsmState by reading its fetchFuture through
 * FutureUtils.getSafe with a null fallback.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.lifecycle.FetchResult

object FetchResultExtractor : Function1<AdRequestFsmState, FetchResult?> {
    override fun invoke(fsm: AdRequestFsmState): FetchResult? {
        return FutureUtils.getSafe(fsm.fetchFuture, null) as FetchResult?
    }
}
