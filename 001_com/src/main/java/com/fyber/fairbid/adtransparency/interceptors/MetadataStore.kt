/*
 * Keeps the metadata that an interceptor captured for an ad, per ad type and instance id, and
 * answers a request for it through a callback, at once or when the metadata arrives.
 */
package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants

interface MetadataStore {
    fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?)

    fun getMetadataForInstance(adType: Constants.AdType, instanceId: String, callback: MetadataCallback)

    interface MetadataCallback {
        fun onSuccess(adMetadata: MetadataReport)

        fun onError(error: MissingMetadataException)
    }
}
