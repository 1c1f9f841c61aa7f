/*
 * Gathers media metadata from UnityAds request-complete events and reports it per placement.
 * captureEvent parses each string event. "placementsV2" fills placementsMedia with placement id to
 * media id lists, and each "media" entry is stored by media id in metadata through
 * storeMetadataForInstance. getMetadataForInstanceInternal treats the instance id as a placement
 * id. It removes the stored metadata of that placement's media ids and wraps it in one JSON object
 * under "media". A lookup succeeds only after an event has filled the placement map.
 */
package com.fyber.fairbid.adtransparency.interceptors.unityads

import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.AdMetadataRegistry
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.Network
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object UnityAdsInterceptor : AbstractInterceptor() {

    override val network = Network.UNITYADS.canonicalName

    @VisibleForTesting
    internal val placementsMedia = mutableMapOf<String, List<String>>()

    @VisibleForTesting
    internal val metadata = mutableMapOf<String, String>()

    private val pendingCallbacks = mutableMapOf<String, MetadataStore.MetadataCallback>()

    @JvmStatic
    fun parseMediaIds(content: String): ArrayList<String> {
        val result = arrayListOf<String>()
        try {
            val mediaIdsJSONArray =
                JSONObject(content).optJSONArray("mediaId")
            mediaIdsJSONArray?.let {
                for (index in 0 until it.length()) {
                    val mediaId = it.getString(index)
                    result.add(mediaId)
                }
            }
        } catch (e: JSONException) {
            val message = "Error parsing `mediaId`: ${e.message}, cause ${e.cause}"
            if (DebugFlags.isEnabled) {
                Log.e("Snoopy", message)
            }
        }
        return result
    }

    fun captureEvent(eventCategory: Enum<*>, eventId: Enum<*>, params: Array<out Any?>?) {
        // Only the REQUEST/COMPLETE pair is handled, compared by enum name, so the event enum
        // types themselves are not checked.
        if (eventCategory.name == "REQUEST" && eventId.name == "COMPLETE") {
            params?.let { allEvents ->
                allEvents.forEach {
                    try {
                        // A param that is not a String throws here and the catch below skips that
                        // param only; the other params are still read.
                        val eventString = it as String
                        val mediaString = eventString.takeIf {
                            it.contains("\"media\":")
                        }
                        mediaString?.let { mediaPayload ->
                            val allMediaConfiguration = JSONObject(mediaPayload)
                            val placementToMedia = allMediaConfiguration.optJSONObject("placementsV2")
                            placementToMedia?.let { configPayload ->
                                // Clear cache before trying to fill it
                                placementsMedia.clear()
                                val keysIterator = configPayload.keys()
                                while (keysIterator.hasNext()) {
                                    val placement = keysIterator.next()
                                    // The value is read as text and parsed again as a JSON object
                                    // by parseMediaIds.
                                    val mediaId = configPayload.getString(placement)
                                    val mediaDBIds = parseMediaIds(mediaId)
                                    placementsMedia[placement] = mediaDBIds
                                }
                            }
                            val allMediaJSON = allMediaConfiguration.optJSONObject("media")
                            allMediaJSON?.let { payload ->
                                val keysIterator = payload.keys()
                                while (keysIterator.hasNext()) {
                                    val mediaId = keysIterator.next()
                                    // The ad type is ignored by storage; media entries are keyed
                                    // by media id alone.
                                    storeMetadataForInstance(
                                        AdType.UNKNOWN,
                                        mediaId,
                                        payload.getJSONObject(mediaId).toString()
                                    )
                                }
                            }
                        }
                    } catch (throwable: Throwable) {
                        // Malformed events are ignored
                    }
                }
            }
        }
    }

    override fun storeMetadataForInstance(
        adType: AdType,
        mediaId: String,
        content: String?
    ) {
        // When configuration disables UnityAds metadata for all three formats, nothing is kept.
        if (allAdFormatsAreDisabled()) {
            return
        }
        if (content.isNullOrEmpty()) {
            return
        }
        val debugMessage =
            "UnityAdsInterceptor - Storing metadata for media id [" + mediaId + "]"
        if (DebugFlags.isEnabled) {
            Log.v("Snoopy", debugMessage)
        }
        metadata[mediaId] = content
    }

    override fun getMetadataForInstanceInternal(
        adType: AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        val mediaIds = placementsMedia[instanceId]
        if (mediaIds != null) {
            var mediaIdsPayload = JSONArray()
            mediaIds.forEach {
                // Each media id's metadata is taken out of the map, so a repeat lookup for the
                // same placement succeeds with an empty "media" array. E.g. placement P maps to
                // [m1, m2] with only m1 stored: the result holds m1's entry alone.
                val mediaMetadata = metadata.remove(it)
                if (mediaMetadata != null) {
                    // Each entry is added as a JSON string value, not as a nested object.
                    mediaIdsPayload = mediaIdsPayload.put(mediaMetadata)
                }
            }
            val payload = JSONObject().put("media", mediaIdsPayload)
            callback.onSuccess(MetadataReport(null, payload.toString()))
        } else {
            // The callback is kept by instance id only while the caller receives the error
            // immediately.
            pendingCallbacks[instanceId] = callback
            callback.onError(MissingMetadataException.adNotInterceptedException)
            pendingCallbacks.remove(instanceId)
        }
    }

    @VisibleForTesting
    internal fun clear() {
        // Resets all three maps so tests start with no captured state.
        placementsMedia.clear()
        metadata.clear()
        pendingCallbacks.clear()
    }

    @VisibleForTesting
    internal fun allAdFormatsAreDisabled(): Boolean {
        return !AdMetadataRegistry.configuration.metadata.forNetworkAndFormat(
            com.fyber.fairbid.mediation.Network.UNITYADS,
            AdType.REWARDED
        ) &&
                !AdMetadataRegistry.configuration.metadata.forNetworkAndFormat(
                    com.fyber.fairbid.mediation.Network.UNITYADS,
                    AdType.INTERSTITIAL
                ) &&
                !AdMetadataRegistry.configuration.metadata.forNetworkAndFormat(
                    com.fyber.fairbid.mediation.Network.UNITYADS,
                    AdType.BANNER
                )
    }
}
