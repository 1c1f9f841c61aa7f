/*
 * This ValueStore keeps one DefaultPlacementConfig per ad type, keyed by the AdType name, and
 * optionally a start_timeout. Factory fills it from JSON. applyConfigurations then chains
 * default-value providers, so values missing here fall back to the SDK configuration.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import org.json.JSONObject

internal class MediationSettings : ValueStore() {

    /**
     * This config is built from an empty JSON object and is passed to get as the fallback when an
     * ad-type key is absent.
     */
    val settings = DefaultPlacementConfig.from(JSONObject())

    /** settings, as the 3.68.1 code names the ad-type defaults of a network configuration. */
    val defaultConfig get() = settings
    /**
     * This is the same object as settings and defaultConfig.
     */
    val defaultValue get() = settings

    fun applyConfigurations(sdkConfigurations: SdkConfigurations) {
        // The store itself falls back to the whole SDK configuration, and each per-type config
        // falls back to its matching section. When a key is missing, the fallback settings object
        // is the one that receives the provider.
        setDefaultValueProvider(sdkConfigurations)
        get<DefaultPlacementConfig>(Constants.AdType.INTERSTITIAL.name, settings)
            .setDefaultValueProvider(sdkConfigurations.interstitialConfig())
        get<DefaultPlacementConfig>(Constants.AdType.REWARDED.name, settings)
            .setDefaultValueProvider(sdkConfigurations.rewardedConfig())
        get<DefaultPlacementConfig>(Constants.AdType.BANNER.name, settings)
            .setDefaultValueProvider(sdkConfigurations.bannerConfig())
    }

    internal class Factory {
        companion object {
            fun fromJson(json: JSONObject): MediationSettings =
                MediationSettings().apply {

                    put(
                        Constants.AdType.INTERSTITIAL.name,
                        DefaultPlacementConfig.from(json.optJSONObject("interstitial"))
                    )
                    put(
                        Constants.AdType.REWARDED.name,
                        DefaultPlacementConfig.from(json.optJSONObject("rewarded"))
                    )
                    put(
                        Constants.AdType.BANNER.name,
                        DefaultPlacementConfig.from(json.optJSONObject("banner"))
                    )

                    // The key is checked first because optLong returns 0 for a missing key, which
                    // would store a zero timeout.
                    if (json.has("start_timeout")) {
                        put("start_timeout", json.optLong("start_timeout"))
                    }
                }
        }
    }
}
