/*
 * Adapts a MetadataStore callback to a SettableFuture. A report is stored as Result.success and a
 * MissingMetadataException as Result.failure, so whoever waits on the future receives either
 * outcome as a single value.
 */
package com.fyber.fairbid

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.common.concurrency.SettableFuture

class MetadataFutureCallback(private val future: SettableFuture<Result<MetadataReport>>) : MetadataStore.MetadataCallback {

    override fun onSuccess(adMetadata: MetadataReport) {
        future.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        future.set(Result.failure(error))
    }
}
