/*
 * Turns raw Pangle ad JSON into a flat metadata JSON and pairs it with metadata requests keyed by
 * ad type and instance id. capture parses the ad type name, builds the metadata with
 * buildStructuredMetadata and passes it to storeMetadataForInstance. That method either answers
 * and removes a waiting callback or caches the content. getMetadataForInstanceInternal answers
 * from the cache or registers its callback in pendingCallbacks, so a capture and a request can
 * arrive in either order.
 */
package com.fyber.fairbid.adtransparency.interceptors.pangle

import android.util.Log
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import org.json.JSONObject

/**
 * Collects Pangle ad metadata handed in through [capture] and delivers it to waiting callbacks.
 */
object PangleInterceptor : AbstractInterceptor() {

    val networkName = Network.PANGLE.canonicalName

    override val network = networkName

    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        // Because the key pairs the ad type with the instance id, one instance id used under two
        // ad types keeps two separate entries.
        val key = Pair(adType, instanceId)
        // Cached entries are read but not removed, so repeated requests for one key get the same
        // content.
        val cachedMetadata = cachedMetadata[key]
        if (cachedMetadata == null) {
            if (DebugFlags.enabled) {
                Log.i("Snoopy", "PangleInterceptor - There was no metadata for $instanceId at this time. Waiting for a callback")
            }
            // A second request for the same key before any capture replaces the earlier callback
            // in the map.
            pendingCallbacks[key] = callback
        } else {
            // Content goes in the second MetadataReport argument, whereas the Mintegral
            // interceptor fills the first.
            callback.onSuccess(MetadataReport(null, cachedMetadata))
        }
    }

    /**
     * Parses raw Pangle ad data JSON to extract structured fields.
     * This provides both raw JSON and structured fields in the final metadata object.
     */
    private fun buildStructuredMetadata(rawAdData: String?, adType: Constants.AdType, instanceId: String): String {
        // The outer try guards building the result; on failure the raw input is returned
        // unchanged, or "{}" when there was none.
        return try {
            val metadata = JSONObject()

            // Add top-level identifiers
            metadata.put("instanceId", instanceId)
            // Records the enum constant name, the same upper-case form that capture parsed.
            metadata.put("adType", adType.name)

            // Add raw ad data for full transparency
            if (rawAdData != null) {
                // The raw string is kept even when it is not valid JSON, because the inner try
                // below only governs the extra parsed fields.
                metadata.put("advertisementAsString", rawAdData)

                // Parse and extract structured fields from creatives array
                try {
                    // A parse failure here is logged and swallowed, leaving a result with only
                    // instanceId, adType and advertisementAsString.
                    val jsonObject = JSONObject(rawAdData)
                    val creatives = jsonObject.optJSONArray("creatives")

                    if (creatives != null) {
                        // Work with first creative
                        val firstCreative = creatives.optJSONObject(0)

                        // optJSONObject(0) returns null for an empty array or a first element that
                        // is not an object, and then only the base fields remain.
                        if (firstCreative != null) {
                            // Extract main creative fields
                            firstCreative.optString("ad_id").takeIf { it.isNotEmpty() }?.let {
                                // optString yields an empty string for a missing key, so each
                                // takeIf check leaves absent fields out instead of writing empty
                                // values.
                                metadata.put("adId", it)
                                metadata.put("creativeId", it) // Also add as creativeId
                            }
                            firstCreative.optString("app_name").takeIf { it.isNotEmpty() }?.let {
                                metadata.put("advertiserName", it)
                            }
                            // -1 is the fallback for a missing or non-numeric creative_type, so a
                            // stored value of -1 is also left out.
                            val creativeType = firstCreative.optInt("creative_type", -1)
                            if (creativeType != -1) {
                                metadata.put("creativeType", creativeType)
                            }

                            // Extract dynamic_creative fields
                            firstCreative.optJSONObject("dynamic_creative")?.let { dynamicCreative ->
                                dynamicCreative.optString("target_url").takeIf { it.isNotEmpty() }?.let {
                                    metadata.put("targetUrl", it)
                                }
                            }

                            // Extract ad_label fields
                            firstCreative.optJSONObject("ad_label")?.let { adLabel ->
                                adLabel.optString("privacy_url").takeIf { it.isNotEmpty() }?.let {
                                    metadata.put("privacyUrl", it)
                                }
                                adLabel.optString("text").takeIf { it.isNotEmpty() }?.let {
                                    metadata.put("adLabel", it)
                                }
                            }

                            // Extract raw_response_info
                            firstCreative.optString("raw_response_info").takeIf { it.isNotEmpty() }?.let {
                                // If raw_response_info is a nested object, optString returns its
                                // JSON text, so it is stored as an escaped string rather than as
                                // an object.
                                metadata.put("rawResponseInfo", it)
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (DebugFlags.enabled) {
                        Log.d("Snoopy", "PangleInterceptor - Error parsing raw JSON for structured fields: ${e.message}")
                    }
                }
            }

            metadata.toString()
        } catch (e: Exception) {
            if (DebugFlags.enabled) {
                Log.d("Snoopy", "PangleInterceptor - Error generating structured metadata: ${e.message}")
            }
            rawAdData ?: "{}"
        }
    }

    /**
     * Builds structured metadata from a Pangle ad JSON and stores it for the given instance.
     */
    fun capture(instanceId: String, adTypeString: String, jsonString: String?) {
        try {
            // The name is upper-cased first, so callers may pass it in any case; a name that
            // matches no constant makes valueOf throw, and the catch below drops the capture.
            val adType = Constants.AdType.valueOf(adTypeString.uppercase())
            val content = buildStructuredMetadata(jsonString, adType, instanceId)

            storeMetadataForInstance(adType, instanceId, content)
        } catch (e: Throwable) {
            if (DebugFlags.enabled) {
                Log.d("Snoopy", "PangleInterceptor - error while storing the metadata for [$adTypeString $instanceId] - ${e.message}")
            }
        }
    }

    /**
     * A waiting callback gets an error for null or empty content and a success otherwise.
     */
    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) {
        val key = Pair(adType, instanceId)
        val waitingCallback = pendingCallbacks[key]
        if (waitingCallback != null) {
            if (content == null || content.isEmpty()) {
                waitingCallback.onError(MissingMetadataException.adNotInterceptedException)
            } else {
                waitingCallback.onSuccess(MetadataReport(null, content))
            }

            // remove returns the callback that was just answered, which is non-null here, so the
            // method returns early; content delivered to a waiter is therefore not cached for
            // later requests.
            pendingCallbacks.remove(key)?.let {
                return
            }
        }

        // This point is reached only when no callback was waiting. Null or empty content is not
        // cached, so a later request for the key waits instead. New content overwrites an earlier
        // entry for the same key.
        if (content != null && content.isNotEmpty()) {
            cachedMetadata[key] = content
        }
    }

    /**
     * Holds content per ad type and instance id; nothing here removes entries, and a later capture
     * for the same key overwrites the content.
     */
    private val cachedMetadata = mutableMapOf<Pair<Constants.AdType, String>, String>()
    /**
     * Holds at most one waiting callback per key; storeMetadataForInstance removes it once it has
     * been answered.
     */
    private val pendingCallbacks = mutableMapOf<Pair<Constants.AdType, String>, MetadataStore.MetadataCallback>()
}
