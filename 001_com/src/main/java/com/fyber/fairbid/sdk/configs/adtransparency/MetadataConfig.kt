/*
 * Holds per-network ad format metadata parsed from JSON and answers whether a network has a given
 * ad format enabled. The ad_formats sub-object becomes a top-level AdFormatsMetadata. The networks
 * sub-object becomes a map that is given that metadata through a ParentConfigDefaultProvider. Both
 * lookup methods end in the string-keyed one, which resolves a network's entry and picks one
 * format slot by ad type.
 */
package com.fyber.fairbid.sdk.configs.adtransparency

import com.fyber.fairbid.AdFormatConfig
import com.fyber.fairbid.AdFormatsMetadata
import com.fyber.fairbid.JsonObjectMap
import com.fyber.fairbid.ParameterStore
import com.fyber.fairbid.ParentConfigDefaultProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import org.json.JSONException
import org.json.JSONObject

class MetadataConfig(obj: JSONObject? = null): ParameterStore() {
    companion object

    internal val adFormatsMetadata: AdFormatsMetadata
    internal val networksAdFormats: JsonObjectMap

    init {
        obj?.let {
            put("ad_formats", it.optJSONObject("ad_formats"))
            put("networks", it.optJSONObject("networks"))
        }
        adFormatsMetadata = AdFormatsMetadata(get("ad_formats"))
        networksAdFormats = JsonObjectMap(get("networks"), ParentConfigDefaultProvider(adFormatsMetadata))
    }

    /**
     *  Checks whether the given [network] has the ad format of [adType] enabled in the metadata configuration
     *  @param network [Network] whose canonical name is looked up
     *  @param adType [Constants.AdType] to check
     *  @return true if the ad format is enabled, false otherwise or on a [JSONException]
     */
    fun forNetworkAndFormat(network: Network, adType: Constants.AdType) = forNetworkAndFormat(network.canonicalName, adType)

    /**
     *  Checks whether the network named [networkCanonicalName] has the ad format of [adType] enabled in the metadata configuration
     *  @param networkCanonicalName [String] [Network] canonical name
     *  @param adType [Constants.AdType] to check
     *  @return true if the ad format is enabled, false otherwise or on a [JSONException]
     */
    fun forNetworkAndFormat(networkCanonicalName: String, adType: Constants.AdType) = try {
        // The second argument handed to get is an AdFormatsMetadata built without JSON, used as
        // the fallback for this network name.
        with(networksAdFormats.get(networkCanonicalName, AdFormatsMetadata(null))) {
            when (adType) {
                // The interstitial, rewarded and banner format slots are read by ad type. Any
                // other ad type reads enabled from an AdFormatConfig built on null.
                Constants.AdType.INTERSTITIAL -> interstitial
                Constants.AdType.REWARDED -> rewarded
                Constants.AdType.BANNER -> banner
                else -> AdFormatConfig(null)
            }.enabled
        }
    } catch (e: JSONException) {
        // Any JSONException during the lookup or parsing makes the format count as disabled
        // instead of propagating to the caller.
        false
    }
}
