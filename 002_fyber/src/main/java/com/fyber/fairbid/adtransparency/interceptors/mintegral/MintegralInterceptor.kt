/*
 * Supplies ad metadata for this network on request instead of storing it as it arrives. A request
 * schedules a read 3000 ms later through ServiceLocator.handler, and that read inspects whichever
 * activity the activity tracker reports as being in the foreground. The campaign comes from one of
 * two places: the activity's own getCampaignEx method, or, if that fails, the first element of a
 * List<CampaignEx> field found by reflection. Ten of its fields are copied into a JSONObject, and
 * its text becomes the MetadataReport. If nothing is found, the delayed task reports
 * MissingMetadataException.unknownException instead.
 */
package com.fyber.fairbid.adtransparency.interceptors.mintegral

import android.app.Activity
import android.util.Log
import com.fyber.fairbid.CampaignExFieldFilter
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.DeclaredFieldsGetter
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.mediation.Network
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.reward.player.MBRewardVideoActivity
import org.json.JSONObject

object MintegralInterceptor : AbstractInterceptor() {

    /**
     * Computed once when the object is created, and returned unchanged by getNetwork.
     */
    private val networkName = Network.MINTEGRAL.canonicalName

    override fun getNetwork(): String = networkName

    /**
     * Pushed content is discarded. Metadata for this network is only ever pulled from the
     * foreground activity, so nothing passed here affects later requests.
     */
    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) { /* ignore */
    }

    /**
     * Returns at once, and the callback fires later from the posted task. instanceId appears only
     * in the log text and adType is unused. The result therefore depends on which activity is in
     * the foreground when the delay ends, not on which instance asked.
     */
    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        val lookingForMessage = "MintegralInterceptor - looking for placementId: $instanceId"
        // The message strings are built every time, but they are written only when
        // DebugFlags.enabled is set.
        if (DebugFlags.enabled) {
            Log.i("Snoopy", lookingForMessage)
        }

        // metadata is read from the foreground activity after a fixed delay
        val firstIntervalDelay = 3000L

        val delayMessage = "MintegralInterceptor - applying the delay of $firstIntervalDelay " +
                "milliseconds before obtaining metadata…"
        if (DebugFlags.enabled) {
            Log.i("Snoopy", delayMessage)
        }

        // The lambda captures the callback. If the ad activity is no longer in the foreground when
        // it runs, a different activity is inspected and the request fails.
        ServiceLocator.handler.postDelayed(
            {
                deliverMetadataToCallback(callback)
            },
            firstIntervalDelay
        )
    }

    /**
     * Decides between onSuccess and onError from the extractor's result. A missing foreground
     * activity and an empty result both map to the same unknownException.
     */
    private fun deliverMetadataToCallback(callback: MetadataStore.MetadataCallback) {
        // try to extract the metadata from the activity currently in the foreground
        val foregroundActivity: Activity? = ServiceLocator.components.activityTracker.getForegroundActivity()

        if (foregroundActivity == null) {
            callback.onError(MissingMetadataException.unknownException)
            return
        }

        val dataFromIntent = getMetaDataFromAdActivityAsJson(foregroundActivity)

        // As shown, the extractor returns either null or an object with ten keys, so the length
        // check mainly guards against future changes that might produce an empty object.
        if (dataFromIntent != null && dataFromIntent.length() > 0) {
            // The JSON text is passed as the report's first argument, with null as the second.
            callback.onSuccess(MetadataReport(dataFromIntent.toString(), null))
        } else {
            callback.onError(MissingMetadataException.unknownException)
        }
    }

    /**
     * Public and never throws for an unsuitable activity. It returns null for a wrong activity
     * type, a failed getter lookup with no usable list field, or an empty list.
     */
    fun getMetaDataFromAdActivityAsJson(activity: Activity): JSONObject? {
        // this only works for RewardVideoActivity, not regular Activity
        if (activity is MBRewardVideoActivity) {
            val methodGetCampaignEx = "getCampaignEx"

            // the campaign is read through the activity's own declared getter via reflection
            val campaignExObj = try {
                val clazz = activity.javaClass
                // getDeclaredMethod searches only the runtime class itself, not its superclasses.
                // A getter inherited from a parent class raises NoSuchMethodException and moves
                // control to the field-scan branch.
                val method = clazz.getDeclaredMethod(methodGetCampaignEx)
                // Needed so that a non-public getter can be invoked.
                method.isAccessible = true
                method.invoke(activity)
            } catch (th: ClassNotFoundException) {
                if (Logger.isEnabled()) {
                    th.printStackTrace()
                }
                null
            } catch (th: IllegalAccessException) {
                if (Logger.isEnabled()) {
                    th.printStackTrace()
                }
                null
            } catch (th: NoSuchMethodException) {
                if (Logger.isEnabled()) {
                    th.printStackTrace()
                }
                null
            }
            if (campaignExObj != null) {
                val campaignEx = campaignExObj as CampaignEx
                val packageName: String = campaignEx.packageName
                val appName: String = campaignEx.appName
                val iconUrl: String = campaignEx.iconUrl
                val imageUrl: String = campaignEx.imageUrl
                val creativeId: Long = campaignEx.creativeId
                val clickURL: String = campaignEx.clickURL
                val videoUrlEncode: String = campaignEx.videoUrlEncode
                val campaignUnitId: String = campaignEx.campaignUnitId
                val placementId: String = campaignEx.placementId
                val vidCrtvId: Long = campaignEx.vidCrtvId

                // These key names form the report format. The list branch below writes the same
                // ten keys, so any change must be made in both places.
                val campaignExJSON = JSONObject()
                campaignExJSON.put("packageName", packageName)
                campaignExJSON.put("appName", appName)
                campaignExJSON.put("iconUrl", iconUrl)
                campaignExJSON.put("imageUrl", imageUrl)
                campaignExJSON.put("creativeId", creativeId)
                campaignExJSON.put("clickURL", clickURL)
                campaignExJSON.put("videoUrlEncode", videoUrlEncode)
                campaignExJSON.put("campaignUnitId", campaignUnitId)
                campaignExJSON.put("placementId", placementId)
                // The only key that differs from its property name: vidCrtvId is stored under
                // "videoCreativeID".
                campaignExJSON.put("videoCreativeID", vidCrtvId)

                return campaignExJSON
            } else {
                val campaignExListClass = activity.javaClass

                val declaredFieldsGetter = DeclaredFieldsGetter

                val campaignExFieldFilter = CampaignExFieldFilter

                // Field discovery is delegated to ReflectionUtils with DeclaredFieldsGetter and
                // CampaignExFieldFilter. Only the first matching field is used.
                val campaignExListFields = ReflectionUtils.collectFieldsRecursively(
                    campaignExListClass, declaredFieldsGetter, campaignExFieldFilter
                )

                @Suppress("UNCHECKED_CAST")
                val campaignExList: List<CampaignEx>? = campaignExListFields.firstOrNull()?.let {
                    // The value is read by field name from the activity instance and cast to a
                    // nullable List<CampaignEx>.
                    ReflectionUtils.getFieldValue(it.name, activity) as List<CampaignEx>?
                } ?: run {
                    val missingListMessage = "Unable to find a field containing List<CampaignEx>…"
                    if (DebugFlags.enabled) {
                        Log.w("Snoopy", missingListMessage)
                    }
                    null
                }

                // An empty list yields null here, just as a missing list does.
                val firstCampaignExFromList = campaignExList?.firstOrNull()

                // The first campaign in the list is treated as the one being shown, and its fields
                // are copied exactly as in the getter branch.
                if (firstCampaignExFromList != null) {
                    // create a JSON object to hold some of its relevant fields to return
                    val packageName: String = firstCampaignExFromList.packageName
                    val appName: String = firstCampaignExFromList.appName
                    val iconUrl: String = firstCampaignExFromList.iconUrl
                    val imageUrl: String = firstCampaignExFromList.imageUrl
                    val creativeId: Long = firstCampaignExFromList.creativeId
                    val clickURL: String = firstCampaignExFromList.clickURL
                    val videoUrlEncode: String = firstCampaignExFromList.videoUrlEncode
                    val campaignUnitId: String = firstCampaignExFromList.campaignUnitId
                    val placementId: String = firstCampaignExFromList.placementId
                    val vidCrtvId: Long = firstCampaignExFromList.vidCrtvId

                    val campaignExJSON = JSONObject()
                    campaignExJSON.put("packageName", packageName)
                    campaignExJSON.put("appName", appName)
                    campaignExJSON.put("iconUrl", iconUrl)
                    campaignExJSON.put("imageUrl", imageUrl)
                    campaignExJSON.put("creativeId", creativeId)
                    campaignExJSON.put("clickURL", clickURL)
                    campaignExJSON.put("videoUrlEncode", videoUrlEncode)
                    campaignExJSON.put("campaignUnitId", campaignUnitId)
                    campaignExJSON.put("placementId", placementId)
                    campaignExJSON.put("videoCreativeID", vidCrtvId)
                    // return this metadata
                    return campaignExJSON
                }

                val noMetadataMessage = "MintegralInterceptor - the activity didn't contain either a campaignEx" +
                        " or a campaignExList, or both were null. No metadata can be extracted"
                if (DebugFlags.enabled) {
                    Log.w("Snoopy", noMetadataMessage)
                }

                // This null reaches deliverMetadataToCallback, which turns it into onError.
                return null
            }
        } else {
            // Any other activity class returns null without attempting reflection. This covers a
            // foreground activity that is not this network's rewarded video screen.
            val wrongActivityMessage =
                "MintegralInterceptor - The intercepted activity is not MBRewardVideoActivity. Got ${activity::class.java} Unable to proceed…"
            if (DebugFlags.enabled) {
                Log.w("Snoopy", wrongActivityMessage)
            }
            return null
        }
    }
}
