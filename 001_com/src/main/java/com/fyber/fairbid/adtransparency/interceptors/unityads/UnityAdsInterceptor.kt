/*
 * Collects Unity Ads metadata from request-complete events and hands it out per placement on
 * demand. captureEvent fills two shared maps: placementsMedia links each placement id to its media
 * ids, and metadata holds each media id's JSON text via storeMetadataForInstance.
 * getMetadataForInstanceInternal joins the two maps, so a placement can only be answered after
 * captureEvent has seen it. Stored metadata is consumed when it is read.
 */
package com.fyber.fairbid.adtransparency.interceptors.unityads

import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.AdTransparencyHolder
import com.fyber.fairbid.DebugConfig
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object UnityAdsInterceptor : AbstractInterceptor() {

    override val network: String = Network.UNITYADS.canonicalName

    /**
     * This map is replaced as a whole whenever an event carries a placementsV2 object, so it holds
     * only the latest such payload.
     */
    @VisibleForTesting
    internal val placementsMedia = mutableMapOf<String, List<String>>()

    @VisibleForTesting
    internal val metadata = mutableMapOf<String, String>()

    private val pendingCallbacks = mutableMapOf<String, MetadataStore.MetadataCallback>()

    fun captureEvent(
        eventCategory: Enum<*>,
        eventId: Enum<*>,
        params: Array<Any?>?,
    ) {
        // Category and id are compared by enum name, so any enum type with these constant names
        // matches.
        if (eventCategory.name == "REQUEST" &&
            eventId.name == "COMPLETE" &&
            params != null
        ) {
            params.forEach {
                // A non-String parameter or malformed JSON throws and is swallowed here, which
                // skips just that parameter; only strings containing a "media" key are parsed.
                runCatching {
                    (it as String).takeIf { s -> s.contains("\"media\":") }?.let { params ->
                        val json = JSONObject(params)

                        json.optJSONObject("placementsV2")?.let { obj ->
                            placementsMedia.clear()

                            obj.keys().forEach { keyIt ->
                                val placementId = keyIt as String
                                // getString returns the nested object as JSON text for
                                // parseMediaIds to re-parse, e.g. {"mediaId":["m1","m2"]} gives
                                // [m1, m2].
                                val jsonArray = obj.getString(placementId)
                                val mediaIds = parseMediaIds(jsonArray)

                                placementsMedia[placementId] = mediaIds
                            }
                        }

                        json.optJSONObject("media")?.let { obj ->
                            obj.keys().forEach { keyIt ->
                                val mediaId = keyIt as String
                                // The ad type isn't known here, so UNKNOWN is passed and the store
                                // step checks all formats instead.
                                storeMetadataForInstance(
                                    Constants.AdType.UNKNOWN,
                                    mediaId,
                                    obj.getJSONObject(mediaId).toString()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun storeMetadataForInstance(
        adType: Constants.AdType,
        mediaId: String,
        content: String?
    ) {
        // Storing is skipped only when rewarded, interstitial and banner are all disabled for
        // Unity Ads.
        if (allAdFormatsAreDisabled()) return

        if (!content.isNullOrEmpty()) {
            val message = "UnityAdsInterceptor - Storing metadata for media id [$mediaId]"
            if (DebugConfig.enabled) {
                Log.v("Snoopy", message)
            }
            metadata[mediaId] = content
        }
    }

    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback,
    ) {
        val mediaIds = placementsMedia[instanceId]

        if (mediaIds != null) {
            val mediaJsonArray = JSONArray()

            mediaIds.forEach { mediaId ->
                metadata.remove(mediaId)?.let { mediaJsonArray.put(it) }
            }

            val mediaJsonObject = JSONObject().put("media", mediaJsonArray)

            callback.onSuccess(
                MetadataReport(
                    null,
                    mediaJsonObject.toString()
                )
            )
        } else {
            // A placement that no event has listed yet gets an immediate not-intercepted error.
            callback.onError(MissingMetadataException.adNotInterceptedException)
        }
    }

    @VisibleForTesting
    internal fun clear() {
        placementsMedia.clear()
        metadata.clear()
        pendingCallbacks.clear()
    }

    private fun parseMediaIds(jsonString: String): ArrayList<String> {
        val arrayList = arrayListOf<String>()

        try {
            // A missing or non-array mediaId gives an empty list. On a JSON error, the ids read
            // before the error are returned.
            JSONObject(jsonString).optJSONArray("mediaId")?.let { jsonArray ->
                for (index in 0 until jsonArray.length()) {
                    jsonArray.getString(index).let { arrayList.add(it) }
                }
            }
        } catch (e: JSONException) {
            val message = "Error parsing `mediaId`: ${e.message}, cause ${e.cause}"
            if (DebugConfig.enabled) {
                Log.e("Snoopy", message)
            }
        }

        return arrayList
    }

    @VisibleForTesting
    internal fun allAdFormatsAreDisabled(): Boolean {
        val configuration: AdTransparencyConfiguration = AdTransparencyHolder.configuration

        return !configuration.metadata.forNetworkAndFormat(Network.UNITYADS, Constants.AdType.REWARDED) &&
                !configuration.metadata.forNetworkAndFormat(Network.UNITYADS, Constants.AdType.INTERSTITIAL) &&
                !configuration.metadata.forNetworkAndFormat(Network.UNITYADS, Constants.AdType.BANNER)
    }
}
