/*
 * The AppLovin interceptor. The build plugin hooks the SDK's dispatch of an ad's display callback
 * so that processAd receives the raw server response of the ad being displayed. The hooked code
 * knows neither the ad type nor the zone, and the metadata of a shown ad is asked for right after
 * its show, so one slot pairs the two: the response of the ad displayed last answers the next
 * request, and a request that comes first waits for the next displayed ad.
 */
package com.fyber.fairbid.adtransparency.interceptors.applovin

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network

object AppLovinInterceptor : AbstractInterceptor() {

    override val network: String = Network.APPLOVIN.canonicalName

    private var displayedAdMetadata: String? = null
    private var pendingCallback: MetadataStore.MetadataCallback? = null

    fun processAd(fullResponse: String?) {
        Logger.debug("AppLovinInterceptor - processAd - response of ${fullResponse?.length ?: 0} characters")
        storeMetadata(fullResponse)
    }

    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) =
        storeMetadata(content)

    @Synchronized
    private fun storeMetadata(content: String?) {
        val callback = pendingCallback
        if (callback != null) {
            pendingCallback = null
            if (content.isNullOrEmpty()) {
                callback.onError(MissingMetadataException.adNotInterceptedException)
            } else {
                callback.onSuccess(MetadataReport(null, content))
            }
        } else if (!content.isNullOrEmpty()) {
            displayedAdMetadata = content
        }
    }

    @Synchronized
    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        val metadata = displayedAdMetadata
        if (metadata != null) {
            // Handed out once, so a later ad cannot be reported with this ad's response.
            displayedAdMetadata = null
            callback.onSuccess(MetadataReport(null, metadata))
        } else {
            Logger.debug("AppLovinInterceptor - no metadata for $instanceId yet, waiting for the displayed ad")
            pendingCallback = callback
        }
    }
}
