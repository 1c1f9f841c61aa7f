/*
 * Converts the SDK configuration JSON response into a FullConfig. SDK-wide settings are parsed
 * first, because each network's per-ad-type settings use them as fallback providers and placement
 * parsing receives them too. Entries of the networks array are read twice: once into per-network
 * configs and once into adapter configurations. An ad-hoc Network.FYBERMARKETPLACE adapter entry
 * is added when none is listed. Absent sections mostly become defaults rather than errors, and a
 * top-level error_code stops placement parsing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.placements.Placement

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object SdkResponseParser {

    /**
     * Serves as the filter for the active-user cooldown: 0 passes and any negative value is
     * rejected.
     */
    private fun isNonNegative(value: Int): Boolean {
        return value >= 0
    }

    /**
     * Most keys are read with opt* calls, so an absent section becomes null or a default. getInt
     * on a present but non-integer error_code throws the declared JSONException.
     */
    @Throws(JSONException::class)
    fun parseSdkResponse(jsonResponse: JSONObject): FullConfig {
        // Same object as jsonResponse, used for the test-suite and error fields.
        val config = jsonResponse

        // parse SDK configuration
        val sdkConfigJson = jsonResponse.optJSONObject("sdk_configuration") ?: JSONObject()
        // Each sub-config constructor receives the optJSONObject result, which is null when the
        // key is missing or not an object.
        val sdkConfiguration = SdkConfiguration().apply {
            // User Sessions
            val userSessions = sdkConfigJson.optJSONObject("user_sessions")
            put("user_sessions", UserSessionsSetting(userSessions))

            // Ad Type specific configs
            val interstitial = sdkConfigJson.optJSONObject("interstitial")
            put("interstitial", AdTypeConfig(interstitial))

            val rewarded = sdkConfigJson.optJSONObject("rewarded")
            put("rewarded", AdTypeConfig(rewarded))

            val banner = sdkConfigJson.optJSONObject("banner")
            put("banner", BannerConfig(banner).apply {
                //put banner specific values
                if (banner != null) {
                    // Copied only when the banner object exists; opt yields null for a missing
                    // key.
                    put("refresh_no_fill_limit", banner.opt("refresh_no_fill_limit"))
                }
            })

            val nativeAds = sdkConfigJson.optJSONObject("native")
            put("native", NativeConfig(nativeAds))

            // Events settings
            val eventsSetting = sdkConfigJson.optJSONObject("events")
            put("events", AnalyticsEventConfig().apply {
                if (eventsSetting != null) {
                    // The master switch is stored only when present; otherwise whatever
                    // AnalyticsEventConfig already holds for it stays.
                    val masterSwitch = eventsSetting.opt("enabled")
                    if (masterSwitch != null) {
                        put("enabled", masterSwitch)
                    }

                    // Disabled ids are written before enabled ids, so an id in both lists ends
                    // true: disabled [5] with enabled [5] leaves "5" = true. A non-numeric entry
                    // reads as 0 through optInt and becomes "0".
                    eventsSetting.optJSONArray("disabled_events")?.let { disabledEvents ->
                        for (index in 0 until disabledEvents.length()) {
                            val disabledEvent = disabledEvents.optInt(index).toString()
                            put(disabledEvent, false)
                        }
                    }

                    eventsSetting.optJSONArray("enabled_events")?.let { enabledEvents ->
                        for (index in 0 until enabledEvents.length()) {
                            val enabledEvent = enabledEvents.optInt(index).toString()
                            put(enabledEvent, true)
                        }
                    }
                }
            })

            //Other
            if (sdkConfigJson.has("start_timeout")) {
                // A present but non-numeric value reads as 0 through optLong.
                put("start_timeout", sdkConfigJson.optLong("start_timeout"))
            }

            // OneDtId
            put("one_dt_id", (OneDtIdConfig(sdkConfigJson.optJSONObject("one_dt_id"))))
        }

        // parse network configurations
        val networkConfigurations: JSONArray? = jsonResponse.optJSONArray("networks")

        // Receives sdkConfiguration and one NetworkConfig for each named network entry.
        val defaultNetworkConfig = DefaultNetworkConfig(sdkConfiguration).apply {
            if (networkConfigurations != null) {
                for (i in 0 until networkConfigurations.length()) {

                    val networks = networkConfigurations.optJSONObject(i)
                    // An entry that is not an object, or that has no non-empty name, is skipped
                    // without logging.
                    if (networks != null) {

                        val networkName = networks.optString("name")
                        if (networkName.isNotEmpty()) {

                            // Without a configuration object, every ad type is built from
                            // fromJson(null).
                            val configurationJson = networks.optJSONObject("configuration")
                                ?: JSONObject()

                            val networkConfig = NetworkConfig().apply {
                                put(
                                    "INTERSTITIAL", NetworkInstanceFactory.fromJson(
                                        configurationJson.optJSONObject("interstitial")
                                    )
                                )
                                put(
                                    "REWARDED", NetworkInstanceFactory.fromJson(
                                        configurationJson.optJSONObject("rewarded")
                                    )
                                )
                                put(
                                    "BANNER", NetworkInstanceFactory.fromJson(
                                        configurationJson.optJSONObject("banner")
                                    )
                                )
                                put(
                                    "NATIVE", NetworkInstanceFactory.fromJson(
                                        configurationJson.optJSONObject("native")
                                    )
                                )

                                // A network's own start_timeout is stored only when the key
                                // exists, as in the SDK section.
                                if (configurationJson.has("start_timeout")) {
                                    put(
                                        "start_timeout",
                                        configurationJson.optLong("start_timeout")
                                    )
                                }

                                // Chains fallbacks: the network config falls back to
                                // sdkConfiguration, and each ad-type entry to the SDK config for
                                // that type. If CircularProviderException is thrown, the remaining
                                // links in this block are skipped and the failure is only logged.
                                // The network is still stored.
                                try {
                                    setDefaultValueProvider(sdkConfiguration)
                                    get(Constants.AdType.INTERSTITIAL.name, defaultConfig)
                                        .setDefaultValueProvider(sdkConfiguration.interstitialConfig())
                                    get(Constants.AdType.REWARDED.name, defaultConfig)
                                        .setDefaultValueProvider(sdkConfiguration.rewardedConfig())
                                    get(Constants.AdType.BANNER.name, defaultConfig)
                                        .setDefaultValueProvider(sdkConfiguration.bannerConfig())
                                    get(Constants.AdType.NATIVE.name, defaultConfig)
                                        .setDefaultValueProvider(sdkConfiguration.nativeConfig())
                                } catch (exception: CircularProviderException) {
                                    Logger.format(
                                        "Network %s will not have fallback to SDK configurations",
                                        networkName
                                    )
                                }
                            }

                            put(networkName, networkConfig)
                        }
                    }
                }
            }
        }

        // Parsed separately from the same networks array, so failures here leave
        // defaultNetworkConfig unchanged.
        val adapterConfigurations =
            parseAdapterConfigurations(networkConfigurations)

        val exchangeData = Utils.createMapFromJsonObject(
            jsonResponse.optJSONObject("exchange_data"))

        // optString falls back to "", and an empty string becomes null, so a missing or empty URL
        // yields null.
        val reportActiveUserUrl: String? = jsonResponse.optString("report_active_user_url", "")
            .takeIf { !it.isNullOrEmpty() }

        // isNonNegative is the predicate given to optIntIf; whenever optIntIf returns null, the
        // cooldown falls back to 60 * 60 = 3600 seconds.
        val reportActiveUserCooldown = jsonResponse.optIntIf("report_active_user_cooldown") {
            isNonNegative(it)
        } ?: 60 * 60

        // A JSONException from the constructor yields the empty configuration instead of failing
        // the whole parse.
        val adTransparencyConfig = try {
            AdTransparencyConfiguration(
                    jsonResponse.optJSONObject("ad_transparency_configuration")
            )
        } catch (e: JSONException) {
            AdTransparencyConfiguration.emptyConfiguration
        }

        // Defaults to true when the key is absent.
        val testSuitePopupEnabled = config.optBoolean("test_suite_popup_enabled", true)

        // Built only when error_code exists; error_message defaults to an empty string, and a
        // non-integer code throws from getInt.
        val errorConfig: ErrorConfiguration? = config.takeIf { it.has("error_code") }?.run {
            val errorCode = getInt("error_code")
            val errorMessage = optString("error_message", "")
            ErrorConfiguration(errorCode, errorMessage)
        }

        //placements are optional
        val parsedPlacements: Map<Int, Placement> = if (errorConfig == null) {
            // Placements are parsed only when no error_code was present, and the SDK and network
            // configs are passed along; otherwise the map is empty.
            PlacementParser.parsePlacements(
                jsonResponse.optJSONArray("placements"),
                sdkConfiguration,
                defaultNetworkConfig
            )
        } else {
            emptyMap()
        }

        return FullConfig(
            sdkConfiguration,
            defaultNetworkConfig,
            exchangeData,
            reportActiveUserUrl,
            reportActiveUserCooldown,
            adapterConfigurations,
            parsedPlacements,
            adTransparencyConfig,
            testSuitePopupEnabled,
            errorConfig
        )
    }

    /**
     * Builds one AdapterConfiguration per networks entry, in array order. An entry that throws
     * AdapterConfigurationError or JSONException is logged with its JSON and skipped, so the
     * others still load. A null array yields an empty list, and then no ad-hoc entry is added.
     */
    private fun parseAdapterConfigurations(networkConfigurations: JSONArray?): List<AdapterConfiguration> {
        if (networkConfigurations == null) return emptyList()

        val adapterConfigurations = mutableListOf<AdapterConfiguration>()
        // Set when any parsed entry's canonicalName equals Network.FYBERMARKETPLACE's; a failed
        // entry never sets it.
        var isFB = false
        for (i in 0 until networkConfigurations.length()) {
            try {
                // getJSONObject throws JSONException for a non-object entry, and the catch below
                // logs it.
                val adapterJsonCfg = networkConfigurations.getJSONObject(i)
                val adapterCfg = AdapterConfiguration(adapterJsonCfg)
                adapterConfigurations.add(adapterCfg)
                if (Network.FYBERMARKETPLACE.canonicalName == adapterCfg.canonicalName) {
                    isFB = true
                }
            } catch (ae: AdapterConfiguration.AdapterConfigurationError) {
                Logger.error(
                    "AdapterConfiguration - Failed to load configuration for: ${networkConfigurations.optJSONObject(
                        i
                    )
                        .toString()}", ae
                )
            } catch (je: JSONException) {
                Logger.error(
                    "AdapterConfiguration - Failed to load configuration for: ${networkConfigurations.optJSONObject(
                        i
                    )
                        ?.toString()}", je
                )
            }
        }

        // With no Network.FYBERMARKETPLACE entry listed, an ad-hoc configuration is appended last;
        // if that also fails, the list is returned without it.
        if (!isFB) {
            try {
                val adHocAdapterCfg = AdapterConfiguration(AdapterConfiguration.FBAdHocAdapterCfg)

                adapterConfigurations.add(adHocAdapterCfg)
            } catch (ae: AdapterConfiguration.AdapterConfigurationError) {
                Logger.error(
                    "AdapterConfiguration - Cannot create ad-hoc Fyber Marketplace configuration for the adapter",
                    ae
                )
            } catch (je: JSONException) {
                Logger.error(
                    "AdapterConfiguration - Cannot create ad-hoc Fyber Marketplace configuration for the adapter",
                    je
                )
            }
        }

        return adapterConfigurations
    }

}
