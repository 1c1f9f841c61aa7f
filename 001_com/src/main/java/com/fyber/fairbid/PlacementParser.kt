/*
 * Turns the placements array of the SDK configuration JSON into Placement objects keyed by id, as
 * a three-level tree: each placement holds ad units, and each ad unit holds its waterfall of
 * network models. parsePlacements picks the SdkConfiguration for the placement's ad type and
 * passes it to parseAdUnits. parseAdUnits passes the NetworksConfig on to parseWaterfall, so ad
 * units take defaults from the global configuration and instances take them from the network
 * configuration. At every level a missing array gives an empty collection, and array entries that
 * are not objects are skipped.
 */
package com.fyber.fairbid

import com.fyber.fairbid.TriStateUtils.toTriState
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement
import org.json.JSONArray
import org.json.JSONException

object PlacementParser {
    /**
     * Parses the placements from the json array and returns a map of placements indexed by id.
     */
    @JvmStatic
    internal fun parsePlacements(placementsJson: JSONArray?, sdkConfigs: SdkConfigs, networksConfig: NetworksConfig): Map<Int, Placement> {
        // A null array gives an empty map rather than failing, so callers always receive a map.
        if (placementsJson == null) {
            return emptyMap()
        }
        val result = HashMap<Int, Placement>()
        for (i in 0 until placementsJson.length()) {
            val placementJson = placementsJson.optJSONObject(i) ?: continue
            val name = placementJson.optString("name")
            // optInt gives 0 when id is absent or not numeric, so such placements share key 0 and
            // the last one stored wins.
            val id = placementJson.optInt("id")
            val adType = Constants.AdType.fromPlacementType(placementJson.optString("type"))
            val isMrec = placementJson.optBoolean("mrec")

            // The same parse call reads capping rules at each depth, with level 0 for placements,
            // 1 for ad units and 2 for waterfall entries.
            val frequencyLimits = parse(
                cappingRulesJson = placementJson.optJSONArray("frequency_limits"),
                level = 0
            )

            // The ad units of this placement take their default values from the SDK configuration of its ad type
            val sdkConfiguration = when (adType) {
                AdType.BANNER -> sdkConfigs.banner
                AdType.INTERSTITIAL -> sdkConfigs.interstitial
                AdType.REWARDED -> sdkConfigs.rewarded
                AdType.NATIVE -> sdkConfigs.native
                // MREC has no configuration of its own and reuses the banner defaults; because
                // this when is an expression with no else, a new AdType value needs a branch here
                // before it compiles.
                AdType.MREC -> sdkConfigs.banner
                AdType.UNKNOWN -> sdkConfigs.interstitial
            }

            val adUnits = parseAdUnits(
                adUnitsJson = placementJson.optJSONArray("ad_units"),
                adType = adType,
                sdkConfiguration = sdkConfiguration,
                networksConfig = networksConfig
            )

            // Mediation fallback defaults to enabled and setting a floor price defaults to
            // disallowed when the keys are missing.
            val mediationFallbackEnabled: Boolean = placementJson.optBoolean("mediation_fallback", true)
            val allowSetFloorPrice: Boolean = placementJson.optBoolean("allow_set_floor_price", false)

            // A later placement with the same id replaces the earlier one.
            result[id] = Placement(name, id, adType, frequencyLimits, adUnits, mediationFallbackEnabled, isMrec, allowSetFloorPrice)
        }
        return result
    }

    /**
     * Reads the frequency limits of one level (0 placement, 1 ad unit, 2 waterfall entry). An entry
     * that is not an object, or lacks ads_quantity or seconds, stops the reading: the limits read
     * before it are kept.
     */
    private fun parse(cappingRulesJson: JSONArray?, level: Int): List<CappingRule> {
        if (cappingRulesJson == null) return emptyList()
        val rules = ArrayList<CappingRule>()
        try {
            for (i in 0 until cappingRulesJson.length()) {
                val rule = cappingRulesJson.getJSONObject(i)
                rules.add(FrequencyRule(rule.getInt("ads_quantity"), rule.getInt("seconds"), level))
            }
        } catch (e: JSONException) {
            Logger.error("Failed to parse frequency rule", e)
        }
        return rules
    }

    /**
     * Builds one AdUnitConfig per object in the array, in array order, each with its own
     * AdUnitDefaults filled from the JSON and backed by the ad type's SdkConfiguration, plus its
     * capping rules and parsed waterfall.
     */
    private fun parseAdUnits(adUnitsJson: JSONArray?, adType: Constants.AdType, sdkConfiguration: SdkConfiguration, networksConfig: NetworksConfig): List<AdUnitConfig> {
        if (adUnitsJson == null) {
            return emptyList()
        }
        return mutableListOf<AdUnitConfig>().apply {
            for (i in 0 until adUnitsJson.length()) {
                val adUnitJson = adUnitsJson.optJSONObject(i) ?: continue
                val adUnitName = adUnitJson.optString("name")
                val adUnitId = adUnitJson.optInt("id")
                val refreshJson = adUnitJson.optJSONObject("refresh")

                // The interval is used only when the refresh object exists and has an interval
                // key, and it is raised to at least 5: 2 becomes 5 and 30 stays 30. Without it the
                // value is -1.
                val refreshInterval = when {
                    refreshJson != null && refreshJson.has("interval") -> {
                        Math.max(refreshJson.optInt("interval"), 5)
                    }
                    else -> -1
                }

                val adUnitDefaults = AdUnitDefaults()
                // Raw JSON values are stored as they are; opt yields null for missing keys, so
                // those entries are stored as null.
                adUnitDefaults.put("tta", adUnitJson.opt("tta"))
                adUnitDefaults.put("fill_cooldown_time", adUnitJson.opt("fill_cooldown_time"))
                adUnitDefaults.put("auction_request_timeout", adUnitJson.opt("auction_request_timeout"))
                adUnitDefaults.put("exchange_load_timeout", adUnitJson.opt("exchange_load_timeout"))
                adUnitDefaults.put(
                    "fallback_mode_on_request",
                    FallbackModeParser.parseOnRequest(adUnitJson.optString("fallback_mode_on_request"))
                )
                adUnitDefaults.put(
                    "fallback_mode_on_show",
                    FallbackModeParser.parseOnShow(adUnitJson.optString("fallback_mode_on_show"))
                )
                adUnitDefaults.put("exchange_fallback", adUnitJson.optBooleanOrNull("exchange_fallback"))
                // NaN marks a missing or non-numeric threshold and becomes null, so 0.5 is stored
                // as 0.5 while an absent key is stored as null.
                adUnitDefaults.put(
                    "fallback_threshold_on_request",
                    adUnitJson.optDouble(
                        "fallback_threshold_on_request",
                        Double.NaN
                    ).takeUnless { it.isNaN() }
                )
                // If assigning the SDK configuration as the fallback provider throws, the error is
                // only logged and the ad unit is still built without those defaults.
                runCatching {
                    adUnitDefaults.setDefaultValueProvider(sdkConfiguration)
                }.onFailure {
                    Logger.error("Default values for this adunit will not be provided by the global configurations object")
                }

                val cappingRules = parse(
                    cappingRulesJson = adUnitJson.optJSONArray("frequency_limits"),
                    level = 1
                )
                val waterfallItems = parseWaterfall(
                    adUnitId = adUnitId,
                    waterfallJson = adUnitJson.optJSONArray("waterfall"),
                    adType = adType,
                    networksConfig = networksConfig
                )

                // An empty or missing fallback_url is stored as null, and fast_first_request
                // defaults to false.
                add(
                    AdUnitConfig(
                        name = adUnitName,
                        adUnitId = adUnitId,
                        cappingRules = cappingRules,
                        waterfallItems = waterfallItems,
                        defaultValueProvider = adUnitDefaults,
                        exchangeUrl = adUnitJson.optString("exchange_url"),
                        autoRequest = adUnitJson.optBooleanOrNull("auto_request").toTriState(),
                        refreshIntervalInSec = refreshInterval,
                        fastFirstRequest = adUnitJson.optBoolean("fast_first_request", false),
                        fallbackUrl = adUnitJson.optString("fallback_url").takeIf { it.isNotEmpty() }
                    )
                )
            }
        }
    }

    /**
     * Builds the network models of one ad unit in array order and tags each as programmatic,
     * non-traditional or traditional mediation; only traditional entries get a position, a static
     * floor and eCPM values.
     */
    private fun parseWaterfall(adUnitId: Int, waterfallJson: JSONArray?, adType: AdType, networksConfig: NetworksConfig): List<NetworkModel> {
        if (waterfallJson == null) {
            return emptyList()
        }
        return mutableListOf<NetworkModel>().apply {
            // Position among the traditional mediation entries only
            var currentTraditionalMediationPosition = 0

            for (i in 0 until waterfallJson.length()) {
                val waterfallModelsJson = waterfallJson.optJSONObject(i) ?: continue
                val networkName = waterfallModelsJson.optString("network")
                val waterfallId = waterfallModelsJson.optInt("id")
                val placementId = waterfallModelsJson.optString("placement_id")
                val isProgrammatic = waterfallModelsJson.optBoolean("programmatic")
                // cpm and pricing_value default to 0.0 when absent.
                val staticFloor = waterfallModelsJson.optDouble("cpm", 0.0)
                val fixedCPM = waterfallModelsJson.optDouble("pricing_value", 0.0)

                val networkCappingRules = parse(
                    cappingRulesJson = waterfallModelsJson.optJSONArray("frequency_limits"),
                    level = 2
                )

                // A missing instance_data object, or missing keys inside it, give 0.0 for both the
                // expected and the max eCPM.
                val (expectedEcpm, maxEcpm) = waterfallModelsJson.optJSONObject("instance_data")?.run {
                    val expectedEcpm = optDouble("predicted_ecpm", 0.0)
                    val maxEcpm = optDouble("ecpm_override", 0.0)

                    expectedEcpm to maxEcpm
                } ?: (0.0 to 0.0)

                // Add all entries from instance_data as extra entries
                val extras: Map<String, Any?> =
                    waterfallModelsJson.optJSONObject("instance_data")?.let { jObj ->
                        jObj.keys().asSequence().associateWith { key -> jObj.opt(key) }
                    } ?: emptyMap()

                // Instance defaults come from the entry's own JSON. The fallback is looked up
                // first by network name, then by the ad type's name, with the matching
                // defaultValue passed at each step.
                val defaultInstanceConfigs = parseNetworkInstanceConfig(waterfallModelsJson)
                runCatching {
                    val networkConfig = networksConfig.get(networkName, networksConfig.defaultValue)
                    defaultInstanceConfigs.setDefaultValueProvider(
                        networkConfig.get(adType.name, networkConfig.defaultValue) as NetworkInstanceConfig)
                }.onFailure {
                    // Any failure in that lookup, including the cast when the entry for this ad
                    // type is not a NetworkInstanceConfig, is only logged, and the instance is
                    // left without those defaults.
                    Logger.format(
                        "Default values for this network model - %s instance %s - " +
                                " will not be provided by the ad unit configurations object",
                        networkName,
                        placementId
                    )
                }

                // Order matters here. The programmatic flag is checked before the externally
                // started adapter list, so a programmatic entry from such a network stays
                // programmatic. Only the traditional branch advances the position, so entries
                // traditional, programmatic, traditional get positions 1, 0, 2.
                val networkModel = when {
                    isProgrammatic -> NetworkModel(
                        networkName,
                        waterfallId,
                        adType,
                        NetworkType.PROGRAMMATIC_MEDIATION,
                        adUnitId,
                        placementId,
                        networkCappingRules,
                        extras,
                        0.0,
                        fixedCPM,
                        0.0,
                        0.0,
                        defaultInstanceConfigs,
                        0,
                    )

                    // Non-traditional entries, like programmatic ones, keep fixedCPM but get a
                    // zero floor, zero eCPMs and position 0.
                    networkName in ExternallyStartedAdapters.ADAPTERS -> NetworkModel(
                        networkName,
                        waterfallId,
                        adType,
                        NetworkType.NON_TRADITIONAL,
                        adUnitId,
                        placementId,
                        networkCappingRules,
                        extras,
                        0.0,
                        fixedCPM,
                        0.0,
                        0.0,
                        defaultInstanceConfigs,
                        0,
                    )

                    else -> NetworkModel(
                        networkName,
                        waterfallId,
                        adType,
                        NetworkType.TRADITIONAL_MEDIATION,
                        adUnitId,
                        placementId,
                        networkCappingRules,
                        extras,
                        staticFloor,
                        fixedCPM,
                        expectedEcpm,
                        maxEcpm,
                        defaultInstanceConfigs,
                        ++currentTraditionalMediationPosition,
                    )
                }
                add(networkModel)
            }
        }
    }
}
