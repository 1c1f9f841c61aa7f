/*
 * Pulls ad campaign details out of a running ad activity by reflection and hands them to whoever
 * asked for metadata. pushMetadata looks through the activity's own fields for a single CampaignEx
 * or a List<CampaignEx>. It turns the campaign it finds into a JSONObject, then either answers the
 * pending callback or parks the JSON in MintegralMetadataHolder. getMetadataForInstanceInternal
 * works the other way round: it answers at once from the holder, or stores its callback as
 * pendingCallback for the next pushMetadata. The two calls may arrive in either order, and they
 * share one callback slot and one holder value, neither keyed by instance. The build plugin's hooks
 * add a second route: parseCampaignUnit keeps each campaign unit by unit id, and
 * addInstanceIdToUnitIdMapping hands over the one of the unit being shown the way pushMetadata does.
 */
package com.fyber.fairbid.adtransparency.interceptors.mintegral

import android.app.Activity
import android.util.Log
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.MintegralMetadataHolder
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.mbridge.msdk.foundation.entity.CampaignEx
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

object MintegralInterceptor : AbstractInterceptor() {

    private val networkName = Network.MINTEGRAL.canonicalName

    override val network = networkName

    /**
     * Only fields declared on the activity's own class are searched, because declaredFields does
     * not include fields inherited from superclasses.
     */
    fun pushMetadata(activity: Activity) {
        if (DebugFlags.enabled) {
            Log.i("Snoopy", "MintegralInterceptor - extractSingleCampaignEx called")
        }

        // Matches the first field whose declared type is exactly CampaignEx; the field's value may
        // still be null, which the ?.let chains below absorb.
        val campaignEx = activity.javaClass.declaredFields.find { field ->
            field.type == CampaignEx::class.java
        }?.let { field ->
            ReflectionUtils.getFieldValue(field.name, activity) as CampaignEx?
        }

        if (DebugFlags.enabled) {
            Log.i("Snoopy", "MintegralInterceptor - extractCampaignExList called")
        }

        // Matches a field declared as List<CampaignEx> through its generic signature; a raw List
        // field has no ParameterizedType and is skipped.
        val campaignExList = activity.javaClass.declaredFields.find { field ->
            val type = field.genericType
            type is ParameterizedType &&
                    type.rawType == java.util.List::class.java &&
                    (type.actualTypeArguments.firstOrNull() == CampaignEx::class.java)
        }?.let { field ->
            ReflectionUtils.getFieldValue(field.name, activity) as List<*>?
        }

        // The single campaign wins, and the first list element is used only when it is absent; an
        // empty or missing list leaves the result null. Both branches write the same ten keys, and
        // a null property is left out because JSONObject.put with a null value removes the key.
        val extractedMetadata =
            campaignEx?.let { ex ->
                JSONObject().apply {
                    put("packageName", ex.packageName)
                    put("appName", ex.appName)
                    put("iconUrl", ex.iconUrl)
                    put("imageUrl", ex.imageUrl)
                    put("creativeId", ex.creativeId)
                    put("clickURL", ex.clickURL)
                    put("videoUrlEncode", ex.videoUrlEncode)
                    put("campaignUnitId", ex.campaignUnitId)
                    put("placementId", ex.placementId)
                    put("videoCreativeID", ex.vidCrtvId)
                }
            } ?: (campaignExList?.firstOrNull() as CampaignEx?)?.let { ex ->
                JSONObject().apply {
                    put("packageName", ex.packageName)
                    put("appName", ex.appName)
                    put("iconUrl", ex.iconUrl)
                    put("imageUrl", ex.imageUrl)
                    put("creativeId", ex.creativeId)
                    put("clickURL", ex.clickURL)
                    put("videoUrlEncode", ex.videoUrlEncode)
                    put("campaignUnitId", ex.campaignUnitId)
                    put("placementId", ex.placementId)
                    put("videoCreativeID", ex.vidCrtvId)
                }
            }

        if (extractedMetadata != null) {
            // onSuccess returns Unit, not null, so the ?: run branch runs only when
            // pendingCallback is null.
            pendingCallback?.onSuccess(MetadataReport(extractedMetadata.toString(), null))
                ?: run {
                    // No callback is waiting yet; keep the metadata until
                    // getMetadataForInstanceInternal asks for it
                    MintegralMetadataHolder.extractedMetadata = extractedMetadata
                }
        } else {
            // If nothing was found and no request is waiting, this call has no effect, and the
            // holder keeps any earlier value.
            pendingCallback?.onError(MissingMetadataException.unknownException)
        }
        pendingCallback = null
    }

    /**
     * Called by the build plugin's hook before the SDK parses a campaign unit: keeps the campaign
     * unit's JSON under the unit id it is parsed for, until the ad of that unit is shown.
     */
    fun parseCampaignUnit(className: String, methodName: String, campaignUnit: JSONObject?, unitId: String?) {
        if (DebugFlags.enabled) {
            Log.i("Snoopy", "MintegralInterceptor - $className.$methodName called for unit $unitId")
        }
        if (campaignUnit != null && unitId != null) {
            campaignUnitsByUnitId[unitId] = campaignUnit
        }
    }

    /**
     * Called by the build plugin's hook once the reward video activity is created: the instance it
     * shows is tied to its unit id, and the campaign unit kept for that unit is handed over the same
     * way pushMetadata hands over what it extracts.
     */
    fun addInstanceIdToUnitIdMapping(instanceId: String?, unitId: String?) {
        if (DebugFlags.enabled) {
            Log.i("Snoopy", "MintegralInterceptor - instance $instanceId shows unit $unitId")
        }
        val campaignUnit = unitId?.let { campaignUnitsByUnitId[it] } ?: return
        pendingCallback?.onSuccess(MetadataReport(campaignUnit.toString(), null))
            ?: run {
                MintegralMetadataHolder.extractedMetadata = campaignUnit
            }
        pendingCallback = null
    }

    /** Campaign units by unit id, written on the SDK's parsing thread and read on the UI thread. */
    private val campaignUnitsByUnitId = ConcurrentHashMap<String, JSONObject>()

    //region Overrides
    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {

        if (DebugFlags.enabled) {
            Log.i("Snoopy", "MintegralInterceptor - getMetadataForInstanceInternal called for $instanceId")
        }

        // The holder is read and cleared, so later requests wait for the next pushMetadata.
        val extractedMetadata = MintegralMetadataHolder.extractedMetadata
        MintegralMetadataHolder.extractedMetadata = null
        if (extractedMetadata != null) {
            if (DebugFlags.enabled) {
                Log.i("Snoopy", "MintegralInterceptor - Metadata was already extracted earlier, reporting immediately.")
            }
            callback.onSuccess(MetadataReport(extractedMetadata.toString(), null))
        } else {
            // Replaces any callback that is still waiting.
            pendingCallback = callback

            if (DebugFlags.enabled) {
                Log.i("Snoopy", "MintegralInterceptor - Waiting for pushMetadata() to deliver metadata.")
            }
        }
    }

    /**
     * A single slot shared by all instances, written by getMetadataForInstanceInternal and read by
     * pushMetadata.
     */
    private var pendingCallback: MetadataStore.MetadataCallback? = null

    /**
     * Content passed here is discarded; metadata reaches this interceptor only through
     * pushMetadata.
     */
    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) { // no op
    }
    //endregion
}
