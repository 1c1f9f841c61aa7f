/*
 * Single-method loader that turns fetch options into a settable future of a displayable fetch
 * result. Because it is a fun interface, a lambda can implement it.
 */
package com.fyber.fairbid.mediation.abstr.protocol

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

fun interface TpnAdLoader {
    fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult>
}
