/*
 * Builds a NetworkConfig with one parsed entry per ad type and an optional start timeout, then
 * attaches fallback providers from the SDK configuration. The whole config gets sdkConfigurations
 * as its default provider, and each ad-type entry gets its matching per-type config.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import org.json.JSONObject

internal class NetworksConfig(sdkConfigurations: SdkConfigs) : ParameterStore() {

    /**
     * Set once in init to the NetworkConfig built there, with the providers already attached.
     */
    val instances: NetworkConfig

    /** The network configuration used for networks the configuration does not list. */
    val defaultValue: NetworkConfig get() = instances

    init {
        val config = JSONObject()

        val networkConfig = NetworkConfig()
        networkConfig.put("INTERSTITIAL", AdTypeConfigParser.parse(config.optJSONObject("interstitial")))
        networkConfig.put("REWARDED", AdTypeConfigParser.parse(config.optJSONObject("rewarded")))
        networkConfig.put("BANNER", AdTypeConfigParser.parse(config.optJSONObject("banner")))
        networkConfig.put("NATIVE", AdTypeConfigParser.parse(config.optJSONObject("native")))
        // The key is stored only when present, so a missing key leaves no entry rather than
        // optLong's 0.
        if (config.has("start_timeout")) {
            networkConfig.put("start_timeout", config.optLong("start_timeout"))
        }

        instances = networkConfig.also {
            try {
                it.setDefaultValueProvider(sdkConfigurations)
                it.get(Constants.AdType.INTERSTITIAL.name, it.defaultConfig).setDefaultValueProvider(
                    sdkConfigurations.interstitialConfig())
                it.get(Constants.AdType.REWARDED.name, it.defaultConfig).setDefaultValueProvider(
                    sdkConfigurations.rewardedConfig())
                it.get(Constants.AdType.BANNER.name, it.defaultConfig).setDefaultValueProvider(
                    sdkConfigurations.bannerConfig())
                it.get(Constants.AdType.NATIVE.name, it.defaultConfig).setDefaultValueProvider(
                    sdkConfigurations.nativeConfig())
            } catch (e: CircularProviderException) {
                // A CircularProviderException skips the remaining provider assignments, but the
                // config is still kept in instances without those fallbacks.
                Logger.debug("There's not gonna be a default fallback value for the non configured Network Instance")
            }
        }
    }

}
