/*
 * Holds a fetch's timeout, refresh flag and result future, and Java callers may omit the two
 * defaulted arguments.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult

class PendingFetch @JvmOverloads constructor(
    val timeoutMillis: Long,
    val forceRefresh: Boolean = false,
    val fetchResultFuture: SettableFuture<FetchResult> = SettableFuture.create()
)
