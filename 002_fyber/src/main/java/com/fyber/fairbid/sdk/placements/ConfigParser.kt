/*
 * Turns one JSON config response into a FullConfig. The SDK-wide configuration is built first.
 * Each entry of the "networks" array is then parsed twice: once into per-network settings that
 * fall back to that SDK configuration, and once into adapter configurations. Top-level fields come
 * next, and placements are parsed last from both configurations, so this order of steps must be
 * kept. If the response carries "error_code", placements are skipped and an ErrorConfiguration is
 * returned alongside the other sections.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AnalyticsEventConfiguration
import com.fyber.fairbid.BannerConfiguration
import com.fyber.fairbid.ChainedConfig
import com.fyber.fairbid.FullScreenAdConfig
import com.fyber.fairbid.InstanceConfiguration
import com.fyber.fairbid.MediationSettings
import com.fyber.fairbid.NetworksConfig
import com.fyber.fairbid.OneDtIdValue
import com.fyber.fairbid.SdkConfiguration2
import com.fyber.fairbid.SessionConfig
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.optIntFiltered
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import org.json.JSONException
import org.json.JSONObject

internal object ConfigParser {

    @JvmStatic
    fun parseFullConfig(jsonResponse: JSONObject): FullConfig {
        // A missing "sdk_configuration" becomes an empty object, so every section below is built
        // from a null child object rather than failing.
        val jsonSdkConfi = jsonResponse.optJSONObject("sdk_configuration") ?: JSONObject()

        val sdkConfig = SdkConfiguration2().apply {
            put(
                "user_sessions",
                SessionConfig(jsonSdkConfi.optJSONObject("user_sessions"))
            )

            put(
                "interstitial",
                FullScreenAdConfig(jsonSdkConfi.optJSONObject("interstitial"))
            )

            put(
                "rewarded",
                FullScreenAdConfig(jsonSdkConfi.optJSONObject("rewarded"))
            )

            // The raw "refresh_no_fill_limit" value is stored as it is in the banner configuration
            val bannerConfigJson = jsonSdkConfi.optJSONObject("banner")
            val bannerSdkConfig = BannerConfiguration(bannerConfigJson).apply {
                // The limit is copied only when a "banner" object exists; without one the
                // BannerConfiguration is built from null alone.
                bannerConfigJson?.let {
                    put(
                        "refresh_no_fill_limit",
                        it.opt("refresh_no_fill_limit")
                    )
                }
            }

            put("banner", bannerSdkConfig)

            // "enabled" is copied only when present. Each disabled event id is stored under its
            // string form with false; for example, disabled_events [3, 7] gives keys "3" and "7"
            // mapped to false. A missing "events" object yields an empty
            // AnalyticsEventConfiguration.
            val eventConfig = jsonSdkConfi.optJSONObject("events")?.let { json ->
                AnalyticsEventConfiguration().apply {
                    json.opt("enabled")?.let { put("enabled", it) }

                    json.optJSONArray("disabled_events")?.apply {
                        (0 until length()).forEach { index ->
                            put(optInt(index).toString(), false)
                        }
                    }
                }
            } ?: AnalyticsEventConfiguration()

            put("events", eventConfig)

            // The has check keeps an absent start_timeout absent instead of storing optLong's
            // default of 0.
            if (jsonSdkConfi.has(START_TIMEOUT)) {
                put(START_TIMEOUT, jsonSdkConfi.optLong(START_TIMEOUT))
            }

            put("one_dt_id", OneDtIdValue(jsonSdkConfi.optJSONObject("one_dt_id")))

        }

        val jsonNetwork = jsonResponse.optJSONArray("networks")
        // Entries that are not objects or have an empty or missing "name" are skipped here.
        val networksConfig = NetworksConfig(sdkConfig).apply {
            jsonNetwork?.let { networksArray ->
                for (i in 0 until networksArray.length()) {
                    networksArray.optJSONObject(i)?.let { jsonNetworkConfig ->
                        val networkName = jsonNetworkConfig.optString("name")
                        if (networkName.isNotEmpty()) {
                            // A missing "configuration" becomes an empty object, so each ad type
                            // is parsed from null.
                            val configJson = jsonNetworkConfig.optJSONObject("configuration")
                                ?: JSONObject()

                            val networkSettings = MediationSettings()

                            // Ad-type settings are keyed by the AdType enum name, for example
                            // "INTERSTITIAL", not by the lowercase JSON key.
                            networkSettings.put(
                                Constants.AdType.INTERSTITIAL.name,
                                InstanceConfiguration.parse(configJson.optJSONObject("interstitial"))
                            )
                            networkSettings.put(
                                Constants.AdType.REWARDED.name,
                                InstanceConfiguration.parse(configJson.optJSONObject("rewarded"))
                            )
                            networkSettings.put(
                                Constants.AdType.BANNER.name,
                                InstanceConfiguration.parse(configJson.optJSONObject("banner"))
                            )

                            if (configJson.has(START_TIMEOUT)) {
                                networkSettings.put(
                                    START_TIMEOUT,
                                    configJson.optLong(START_TIMEOUT)
                                )
                            }

                            // This links the network settings to sdkConfig so unset values fall
                            // back to it. This is why sdkConfig must be complete before this loop.
                            // On a cyclic default the failure is only logged and the network is
                            // still stored below.
                            try {
                                networkSettings.applyConfigurations(sdkConfig)
                            } catch (e: ChainedConfig.CyclicDefaultException) {
                                Logger.format(
                                    "Network %s will not have fallback to SDK configurations",
                                    networkName
                                )
                            }

                            put(
                                networkName,
                                networkSettings
                            )
                        }
                    }
                }
            }
        }

        // This is a second pass over the same array. An entry whose constructor throws, or that is
        // not an object (getJSONObject throws), is logged and dropped without stopping the loop.
        val adapterConfigurations = jsonNetwork.let { jsonNetworks ->
            if (jsonNetworks == null) {
                emptyList()
            } else {
                val adapterConfigurations = mutableListOf<AdapterConfiguration>()
                var hasDefaultMarketplaceConfigurationLoaded = false

                for (index in 0 until jsonNetworks.length()) {
                    try {
                        val configuration = AdapterConfiguration(jsonNetworks.getJSONObject(index))
                        // Tracks whether the response supplied its own marketplace entry, so the
                        // ad-hoc one below is added at most once.
                        if (configuration.canonicalName == Network.FYBERMARKETPLACE.canonicalName) {
                            hasDefaultMarketplaceConfigurationLoaded = true
                        }
                        adapterConfigurations.add(configuration)
                    } catch (ace: AdapterConfiguration.AdapterConfigurationError) {
                        Logger.error(
                            "AdapterConfiguration - Failed to load configuration for: ${
                                jsonNetworks.optJSONObject(index)
                            }",
                            ace
                        )
                    } catch (json: JSONException) {
                        Logger.error(
                            "AdapterConfiguration - Failed to load configuration for: ${
                                jsonNetworks.optJSONObject(index)
                            }",
                            json
                        )
                    }
                }

                //If the list of adapter configurations does not contain a configuration for the Fyber Marketplace add an ad-hoc one
                if (!hasDefaultMarketplaceConfigurationLoaded) {
                    try {
                        // If building this ad-hoc entry also fails, the error is logged and the
                        // list is returned without a marketplace entry.
                        adapterConfigurations.add(AdapterConfiguration(AdapterConfiguration.marketplaceConfigJson))
                    } catch (ace: AdapterConfiguration.AdapterConfigurationError) {
                        Logger.error("AdapterConfiguration - Cannot create ad-hoc Fyber Marketplace configuration for the adapter", ace)
                    } catch (json: JSONException) {
                        Logger.error("AdapterConfiguration - Cannot create ad-hoc Fyber Marketplace configuration for the adapter", json)
                    }
                }

                //Return final list. Might contain the app configurations + the ad-hoc marketplace one
                adapterConfigurations
            }
        }

        val exchangeData = Utils.createMapFromJsonObject(jsonResponse.optJSONObject("exchange_data"))
        val reportActiveUserUrl =
            jsonResponse.optString("report_active_user_url", "").takeIf { it.isNotEmpty() }
        // A missing or negative value falls back to 3600 (seconds, per the FullConfig field). For
        // example, -5 becomes 3600, while 0 is kept.
        val reportActiveUserCooldown = jsonResponse.optIntFiltered(
            "report_active_user_cooldown",
            filter = { it >= 0 }
        ) ?: 3600

        // Falls back to the default configuration when the JSON cannot be parsed
        val adTransparencyConfiguration = try {
            AdTransparencyConfiguration(jsonResponse.optJSONObject("ad_transparency_configuration"))
        } catch (e: JSONException) {
            AdTransparencyConfiguration.defaultConfiguration
        }

        // Defaults to true when the key is absent.
        val testSuitePopupEnabled = jsonResponse.optBoolean("test_suite_popup_enabled", true)

        val errorConfiguration = if (jsonResponse.has("error_code")) {
            val errorMessage = jsonResponse.optString("error_message", "")
            // If "error_code" is present but not convertible to an int, getInt throws a
            // JSONException that is not caught here, so parseFullConfig fails as a whole. A
            // missing message becomes "".
            val errorCode = jsonResponse.getInt("error_code")
            ErrorConfiguration(errorCode, errorMessage)
        } else null

        // An error response still returns the SDK, network and adapter sections, but with an empty
        // placement map.
        val placements = if (errorConfiguration != null) {
            emptyMap()
        } else {
            val jsonPlacements = jsonResponse.optJSONArray("placements")

            // Placements receive both configurations so they can resolve settings against the
            // network and SDK levels.
            Placement.parsePlacements(
                jsonPlacements = jsonPlacements,
                sdkConfiguration = sdkConfig,
                networksConfiguration = networksConfig
            )
        }

        return FullConfig(
            sdkConfig = sdkConfig,
            networksConfiguration = networksConfig,
            exchangeData = exchangeData,
            reportActiveUserUrl = reportActiveUserUrl,
            reportActiveCooldownInSec = reportActiveUserCooldown,
            adapterConfigurations = adapterConfigurations,
            placements = placements,
            adTransparencyConfiguration = adTransparencyConfiguration,
            testSuitePopupEnabled = testSuitePopupEnabled,
            errorConfiguration = errorConfiguration
        )
    }

    /**
     * Holds a subset of FullConfig's fields: exchange data, the active-user URL, placements and
     * the ad transparency configuration.
     */
    data class RefreshedConfig(
        val exchangeData: Map<String, Any>,
        val reportActiveUserUrl: String?,
        val placements: Map<Int, Placement>,
        val adTransparencyConfiguration: AdTransparencyConfiguration
    )

    /**
     * Carries every section built by parseFullConfig. errorConfiguration is non-null only when the
     * response had "error_code", and then placements is empty.
     */
    data class FullConfig(
        val sdkConfig: SdkConfiguration2,
        val networksConfiguration: NetworksConfig,
        val exchangeData: Map<String, Any>,
        val reportActiveUserUrl: String?,
        val reportActiveCooldownInSec: Int,
        val adapterConfigurations: List<AdapterConfiguration>,
        val placements: Map<Int, Placement>,
        val adTransparencyConfiguration: AdTransparencyConfiguration,
        val testSuitePopupEnabled: Boolean,
        val errorConfiguration: ErrorConfiguration?
    )

    /**
     * errorMessage is "" when the response gave a code without "error_message".
     */
    data class ErrorConfiguration(
        val errorCode: Int,
        val errorMessage: String
    )

    /**
     * This key is read at two levels: the SDK configuration and each network's "configuration"
     * object.
     */
    const val START_TIMEOUT = "start_timeout"
}
