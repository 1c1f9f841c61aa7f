/*
 * Collects data about the ad shown in an activity and stores it per ad type through
 * GAMInterceptor. On GMS devices it reads a string from the ad object by reflection. It then
 * builds a JSON payload from nested creative data plus an instance metadata string, and passes
 * both to storeMetadataForInstance. GAMAdapter binds one instance per ad type into its
 * AdActivityHandler, and nothing happens on non-GMS devices.
 */
package com.fyber.fairbid.sdk.mediation.adapter.gam

import android.app.Activity
import android.util.Log
import com.fyber.fairbid.GAMInterceptor
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.SnoopyLogger
import com.fyber.fairbid.internal.Constants
import org.json.JSONObject

class StoreMetadataCallback(private val adType: Constants.AdType) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        if (GAMInterceptor.deviceUtils.isGmsDevice()) {
            GAMInterceptor.getAdObject(activity)
                ?.let { metadata ->
                    runCatching {
                        // Nothing is stored when this value is null or reading it throws. The
                        // failure is logged only while SnoopyLogger is enabled.
                        ReflectionUtils.getFieldValue("s", metadata) as String?
                    }.onFailure {
                        if (SnoopyLogger.isEnabled) {
                            Log.e("Snoopy", "GAMInterceptor - Impossible to extract data from ad", it)
                        }
                    }.getOrNull()?.let { email ->

                        val prebidCreativeData = GAMInterceptor.getAdObject(activity)
                            ?.let { mainObject ->
                                val obtainedMainObject = GAMInterceptor.getAdData(mainObject)

                                // The creative data is looked up under 'd' first, then under 'e'
                                var splitNestedObj: JSONObject? = null
                                var nestedFieldFound = false
                                // The first key whose object holds a non-null nested value wins,
                                // even if that value's own field is null. When neither key
                                // matches, the payload starts as an empty JSON object.
                                for (possibleKey in listOf("d", "e")) {
                                    val nestedSObj = ReflectionUtils.getFieldValue(possibleKey, obtainedMainObject)
                                        ?.let { nestedObj -> ReflectionUtils.getFieldValue("s", nestedObj) }
                                    if (nestedSObj != null) {
                                        splitNestedObj = ReflectionUtils.getFieldValue("d", nestedSObj) as JSONObject?
                                        nestedFieldFound = true
                                        break
                                    }
                                }

                                if (!nestedFieldFound && SnoopyLogger.isEnabled) {
                                    Log.e(
                                        "Snoopy",
                                        "GAMInterceptor  - unable to get the ad HTML content - it was either null or the field was missing"
                                    )
                                }
                                val payload = splitNestedObj ?: JSONObject()

                                // Read in its own runCatching, so a failure here only leaves the
                                // metadata null and keeps the creative payload.
                                val instanceAdMetaData = runCatching {
                                    ReflectionUtils.getFieldValue(
                                        "B",
                                        ReflectionUtils.getFieldValue("d", GAMInterceptor.getAdData(mainObject))
                                    ) as String?
                                }.onFailure {
                                    if (SnoopyLogger.isEnabled) {
                                        Log.e("Snoopy", "GAMInterceptor - Impossible to extract data from ad", it)
                                    }
                                }.getOrNull()

                                // A null value leaves this key absent from the JSON.
                                payload.put("ad_instance_metadata", instanceAdMetaData)
                                payload.toString()
                            } ?: ""

                        // If the ad object is gone at the second lookup, an empty string is stored
                        // as the creative data.
                        GAMInterceptor.storeMetadataForInstance(
                            adType,
                            email,
                            prebidCreativeData
                        )

                    }
                }
        }
    }

}
