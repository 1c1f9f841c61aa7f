/*
 * The Chartboost interceptor. The build plugin adds a call at the end of the SDK's interstitial and
 * rewarded show(), so processLoadParamsOnShow receives the load parameters of the ad being shown,
 * with its ad type. One ad of a type shows at a time, so the metadata is kept per ad type: the ad
 * shown last answers the next request for that type, and a request that comes first waits for it.
 */
package com.fyber.fairbid.adtransparency.interceptors.chartboost

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network

object ChartboostInterceptor : AbstractInterceptor() {

    override val network: String = Network.CHARTBOOST.canonicalName

    private val shownAdMetadata = mutableMapOf<Constants.AdType, String>()
    private val pendingCallbacks = mutableMapOf<Constants.AdType, MetadataStore.MetadataCallback>()

    /** The load parameters are the SDK's own object; their text form (a JSON text) is kept. */
    fun processLoadParamsOnShow(adType: Constants.AdType, loadParams: Any?) {
        Logger.debug("ChartboostInterceptor - processLoadParamsOnShow - $adType")
        storeMetadata(adType, loadParams?.toString())
    }

    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) =
        storeMetadata(adType, content)

    @Synchronized
    private fun storeMetadata(adType: Constants.AdType, content: String?) {
        val callback = pendingCallbacks.remove(adType)
        if (callback != null) {
            if (content.isNullOrEmpty()) {
                callback.onError(MissingMetadataException.adNotInterceptedException)
            } else {
                callback.onSuccess(MetadataReport(null, content))
            }
        } else if (!content.isNullOrEmpty()) {
            shownAdMetadata[adType] = content
        }
    }

    @Synchronized
    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        val metadata = shownAdMetadata.remove(adType)
        if (metadata != null) {
            callback.onSuccess(MetadataReport(null, metadata))
        } else {
            Logger.debug("ChartboostInterceptor - no metadata for $adType $instanceId yet, waiting for its show")
            pendingCallbacks[adType] = callback
        }
    }
}
