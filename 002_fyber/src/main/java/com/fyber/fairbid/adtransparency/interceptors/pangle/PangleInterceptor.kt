/*
 * Holds the latest metadata string captured for each ad type and instance pair until one lookup
 * uses it up. capture turns the ad type name into an AdType and passes the content to
 * storeMetadataForInstance, which fills the shared map. getMetadataForInstanceInternal takes the
 * entry out of that map and reports it, or reports a missing-ad error. A capture must therefore
 * come before the lookup for the same pair.
 */
package com.fyber.fairbid.adtransparency.interceptors.pangle

import android.util.Log
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.Network
import java.util.Locale

internal object PangleInterceptor : AbstractInterceptor() {

    override val network = Network.PANGLE.canonicalName

    /**
     * Keyed by (ad type, instance id); a new capture for the same pair overwrites the older
     * content.
     */
    private val pendingMetadata = mutableMapOf<Pair<AdType, String>, String>()

    override fun getMetadataForInstanceInternal(
        adType: AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        // Removing the entry means each capture is reported only once; a second lookup for the
        // same pair gets the error.
        val metadata = pendingMetadata.remove(Pair(adType, instanceId))
        if (metadata != null) {
            callback.onSuccess(MetadataReport(null, metadata))
        } else {
            callback.onError(MissingMetadataException.adNotInterceptedException)
        }
    }

    fun capture(instanceId: String, adTypeString: String, jsonString: String?) {
        try {
            // For example "rewarded" becomes "REWARDED"; a name with no matching AdType throws,
            // the catch below handles it, and nothing is stored.
            val parsedAdType = AdType.valueOf(adTypeString.toUpperCase(Locale.ROOT))
            storeMetadataForInstance(parsedAdType, instanceId, jsonString)
        } catch (throwable: Throwable) {
            val message =
                "PangleInterceptor - error while storing the metadata for [$adTypeString $instanceId] - ${throwable.message} "
            if (DebugFlags.isEnabled) {
                Log.d("Snoopy", message)
            }
        }
    }

    override fun storeMetadataForInstance(
        adType: AdType,
        instanceId: String,
        content: String?
    ) {
        // Null content is dropped, so any earlier entry for the pair stays as it was.
        if (content != null) {
            pendingMetadata[Pair(adType, instanceId)] = content
        }
    }
}
