package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * Base class for information about the fetch request necessary to listen for its results
 */
internal abstract class BaseFetchRequest(
    val price: Double,
    val fetchFuture: SettableFuture<DisplayableFetchResult>
)
