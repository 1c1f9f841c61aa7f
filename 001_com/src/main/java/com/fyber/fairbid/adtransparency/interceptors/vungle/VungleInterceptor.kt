/*
 * Captures Vungle ad payloads as JSON metadata and matches them with metadata requests keyed by ad
 * type and placement id. processAd builds the JSON and passes it to storeMetadataForInstance, and
 * getMetadataForInstanceInternal serves it. Whichever side arrives first waits: a request with no
 * metadata parks its callback in pendingCallbacks, and metadata that arrives later goes to that
 * callback instead of being cached. Both paths do nothing when metadata is disabled for Vungle and
 * the given ad type.
 */
package com.fyber.fairbid.adtransparency.interceptors.vungle

import android.util.Log
import com.fyber.fairbid.AdTransparencyHolder
import com.fyber.fairbid.DebugConfig
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.vungle.ads.internal.model.AdPayload
import com.vungle.ads.internal.model.Placement
import org.json.JSONObject

object VungleInterceptor : AbstractInterceptor() {

    override val network: String = Network.VUNGLE.canonicalName

    /**
     * Keyed by (ad type, placement id), so the same placement under rewarded and interstitial
     * keeps separate entries. Requests read entries without removing them, so repeat requests get
     * the same content until it is overwritten.
     */
    private val pendingMetadata = mutableMapOf<Pair<Constants.AdType, String>, String>()

    private val markUpByPlacement = mutableMapOf<String, String>()

    private val pendingCallbacks = mutableMapOf<Pair<Constants.AdType, String>, MetadataStore.MetadataCallback>()

    fun processAd(adPayload: AdPayload, placement: Placement) {

        val placementId = adPayload.placementId()

        val adMarkUp: String? = markUpByPlacement[placementId]
        // Every placement that isn't rewarded video is treated as interstitial.
        val adType = if (placement.isRewardedVideo) {
            Constants.AdType.REWARDED
        } else {
            Constants.AdType.INTERSTITIAL
        }

        val jolt = adPayload.adUnit().toString()
        Logger.debug("VungleInterceptor - generateMetadata - placementId: ${adPayload.placementId()}, adType: $adType, markUp: $jolt")

        // With org.json, putting a null value removes the key, so fields whose ad unit or property
        // is null are left out of the JSON rather than written as null.
        val json = JSONObject().apply {
            put("advertiserName", adPayload.adUnit()?.advAppId)
            put("adType", adType)
            put("bundleId", adPayload.adUnit()?.adMarketId)
            put("creativeId", adPayload.creativeId)
            put("campaignId", adPayload.adUnit()?.id)
            put("instanceId", adPayload.placementId())
            put("advertisementAsString", adPayload.toString())
            put("vmUrl", adPayload.adUnit()?.vmURL)
            put("clickCoordinatesEnabled", adPayload.adUnit()?.clickCoordinatesEnabled)
            put("adLoadOptimizationEnabled", adPayload.adUnit()?.adLoadOptimizationEnabled)
            adPayload.adUnit()?.adSizeInfo?.also {
                put("adSizeInfo", it.toString())
            }
            put("adMarkup", jolt)
        }
        val adMarkup = json.toString()
        Logger.debug("VungleInterceptor - processAd - adPayload.adUnit: ${adPayload.adUnit()}, placement: $placement, adMarkUp: $adMarkUp")
        placementId?.also {
            storeMetadataForInstance(adType, it, adMarkup)
        }
    }

    override fun storeMetadataForInstance(
        adType: Constants.AdType,
        instanceId: String,
        content: String?,
    ) {
        Logger.debug("VungleInterceptor - storeMetadataForInstance - instanceId: $instanceId,adType: $adType, content:$content")

        if (!AdTransparencyHolder.configuration.metadata.forNetworkAndFormat(
                com.fyber.fairbid.mediation.Network.VUNGLE,
                adType
            )
        ) {
            return
        }

        val pairAdTypeAndPlacement = adType to instanceId
        var sentToCallback: Boolean
        // A waiting callback always gets an answer: success with the content, or an error when the
        // content is null or empty. The callback is then removed so it fires only once, and the
        // content is not cached.
        pendingCallbacks[pairAdTypeAndPlacement]?.let {
            if (!content.isNullOrEmpty()) {
                it.onSuccess(MetadataReport(webviewMetadata = null, apiMetadata = content))
            } else {
                it.onError(MissingMetadataException.adNotInterceptedException)
            }

            sentToCallback = pendingCallbacks.remove(pairAdTypeAndPlacement) != null
            if (sentToCallback) return
        }

        // Null or empty content with no waiting callback is dropped, which leaves any earlier
        // cached content in place.
        if (!content.isNullOrEmpty()) {
            pendingMetadata[pairAdTypeAndPlacement] = content
        }
    }

    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback,
    ) {
        Logger.debug("VungleInterceptor - getMetadataForInstanceInternal - instanceId: $instanceId,adType: $adType, callback:$callback")

        if (!AdTransparencyHolder.configuration.metadata.forNetworkAndFormat(
                com.fyber.fairbid.mediation.Network.VUNGLE,
                adType
            )
        ) {
            // When the format is disabled, the callback is never invoked.
            return
        }

        val pairAdTypeAndPlacement = adType to instanceId
        val metadata = pendingMetadata[pairAdTypeAndPlacement]

        if (metadata == null) {
            val message = "There was no metadata for $instanceId at this time. Waiting for a callback"
            if (DebugConfig.enabled) {
                Log.i("Snoopy", message)
            }
            // Only one callback waits per key, so a second request made before metadata arrives
            // replaces the first.
            pendingCallbacks[pairAdTypeAndPlacement] = callback
        } else {
            callback.onSuccess(
                MetadataReport(
                    webviewMetadata = null,
                    apiMetadata = metadata
                )
            )
        }
    }
}
