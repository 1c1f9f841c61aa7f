/*
 * Turns Vungle ad data into JSON metadata and delivers it to whoever asks for it, keyed by ad type
 * and placement id. processAd builds the JSON and passes it to storeMetadataForInstance. That
 * method either answers a callback already waiting in pendingCallbacks or keeps the JSON in
 * pendingMetadata. getMetadataForInstanceInternal reads pendingMetadata or registers a callback,
 * so either side may come first. Both store and lookup return without effect when the config
 * disables metadata for Vungle and that ad type.
 */
package com.fyber.fairbid.adtransparency.interceptors.vungle

import android.util.Log
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.AdMetadataRegistry
import com.vungle.ads.internal.model.AdPayload
import com.vungle.ads.internal.model.Placement
import org.json.JSONObject

object VungleInterceptor: AbstractInterceptor() {

    /**
     * JSON stored before any request, keyed by (ad type, placement id); reading an entry does not
     * remove it.
     */
    val pendingMetadata = mutableMapOf<Pair<Constants.AdType, String>, String>()
    /**
     * Looked up by placement id in processAd only for the debug log.
     */
    val markUpByPlacement = mutableMapOf<String, String>()

    /**
     * Callbacks waiting for metadata, keyed like pendingMetadata; an entry is removed once its
     * callback has fired.
     */
    val pendingCallbacks = mutableMapOf<Pair<Constants.AdType, String>, MetadataStore.MetadataCallback>()
    val networkName: String = Network.VUNGLE.canonicalName

    override fun getNetwork(): String = networkName

    fun processAd(adPayload: AdPayload, placement: Placement) {

        val placementId: String? = adPayload.placementId()
        val markUp = markUpByPlacement[placementId]

        // Only REWARDED or INTERSTITIAL keys come from this path.
        val adType = if (placement.isIncentivized){
            Constants.AdType.REWARDED
        } else {
            Constants.AdType.INTERSTITIAL
        }
        val adUnitString = adPayload.adUnit().toString()
        Logger.debug(
            "VungleInterceptor - generateMetadata - " +
                    "placementId: ${adPayload.placementId()}, " +
                    "placementSize: ${placement.getAdSize()}, " +
                    "adType: $adType, " +
                    "markUp: ${adUnitString}"
        )

        // Fields read from a null adUnit are passed as null, and org.json's put drops a key whose
        // value is null.
        val json = JSONObject().apply {
            put("advertiserName", adPayload.appId())
            put("adType", adType)
            put("bundleId", adPayload.adUnit()
                ?.adMarketId)
            put("ctaUrl", adPayload.adUnit()
                ?.callToActionUrl)
            put("creativeId", adPayload.getCreativeId())
            put("campaignId", adPayload.adUnit()
                ?.campaign)
            put("instanceId", placement.identifier)
            put("advertisementAsString", adPayload.toString())
            put("adMarkup", adUnitString)
        }.toString()

        Logger.debug(
            "VungleInterceptor - processAd - " +
                    "adPayload.adUnit: ${adPayload.adUnit()}, " +
                    "placement: ${placement}, adMarkUp: $markUp"
        )
        // With no placement id the JSON is built but neither stored nor delivered.
        if (placementId != null)
            storeMetadataForInstance(adType, placementId, json)

    }

    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?){
        Logger.debug(
            "VungleInterceptor - storeMetadataForInstance - " +
                    "instanceId: $instanceId," +
                    "adType: $adType, " +
                    "content:$content"
        )
        if (AdMetadataRegistry.config.metadata.forNetworkAndFormat(Network.VUNGLE, adType).not())
            return

        // A waiting callback gets onError for null or empty content and a MetadataReport
        // otherwise, and is then removed. Because the entry existed, removal is non-null and the
        // method returns, so delivered content is not also stored.
        pendingCallbacks[adType to instanceId]?.run {
            if (content.isNullOrEmpty()) {
                onError(MissingMetadataException.adNotInterceptedException)
            }else{
                onSuccess(MetadataReport(null, content))
            }
            if (pendingCallbacks.remove(adType to instanceId) != null)
                return
        }
        // With no waiter, empty or null content is dropped and only real JSON is kept.
        if (content.isNullOrEmpty().not())
            pendingMetadata[adType to instanceId] = content!!
    }

    override fun getMetadataForInstanceInternal(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) {
        Logger.debug(
            "VungleInterceptor - getMetadataForInstanceInternal - " +
                    "instanceId: $instanceId," +
                    "adType: $adType, " +
                    "callback:$callback"
        )
        if (AdMetadataRegistry.config.metadata.forNetworkAndFormat(Network.VUNGLE, adType).not())
            return

        // A stored entry answers at once and stays, so repeated requests get the same metadata.
        pendingMetadata[adType to instanceId]?.let { metadata ->
            callback.onSuccess(MetadataReport(null, metadata))
            return
        }

        // No metadata at this time, so subscribe to callback when it's available
        if (DebugFlags.enabled)
            Log.i("Snoopy", "There was no metadata for $instanceId at this time. Waiting for a callback")
        // Replaces any earlier callback for the same key; only the latest one is notified.
        pendingCallbacks[adType to instanceId] = callback
    }
}
