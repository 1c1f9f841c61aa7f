/*
 * Holds a fetch's timeout, its forced flag and the future that its result completes.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult

class FetchRequest(
    val timeout: Long,
    val forced: Boolean = false,
    val fetchResultFuture: SettableFuture<FetchResult> = SettableFuture.create()
)
