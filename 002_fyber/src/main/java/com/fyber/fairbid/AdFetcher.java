/*
 * Contract for fetching an ad: the caller passes fetch options and gets back a settable future
 * that carries the displayable fetch result.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;

import org.jetbrains.annotations.NotNull;

public interface AdFetcher {
    @NotNull
    SettableFuture<DisplayableFetchResult> fetch(@NotNull FetchOptions fetchOptions);
}
