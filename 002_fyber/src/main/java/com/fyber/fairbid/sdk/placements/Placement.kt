/*
 * Turns the "placements" JSON array from the configuration response into a map of Placement
 * objects keyed by id, and answers per-placement queries afterwards. parsePlacements walks
 * placement, ad unit and waterfall network entries in turn, building frequency rules at each of
 * those three levels, ad unit settings and NetworkModel objects. Ad unit settings get their
 * defaults from the SdkConfiguration2 config for the placement's ad type. Network instance
 * configurations get theirs from NetworksConfig, looked up by network name and then by ad type
 * name. A built Placement then answers capping checks against an ImpressionsStore, ad unit lookups
 * that fall back to AdUnit.DEFAULT, and the mediation and exchange fallback flags.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.AdUnitRule
import com.fyber.fairbid.AdUnitSettings
import com.fyber.fairbid.FallbackModes
import com.fyber.fairbid.FrequencyRule
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.InstanceConfiguration
import com.fyber.fairbid.NetworkNames
import com.fyber.fairbid.NetworksConfig
import com.fyber.fairbid.SdkConfiguration2
import com.fyber.fairbid.TriState
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.optBooleanLenient
import com.fyber.fairbid.optFallbackThresholdOnRequest
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException

/**
 * The constructor parameter name is not itself a property. Only its trimmed copy below is kept, so
 * toString and callers see the trimmed form.
 */
class Placement(
    name: String,
    val id: Int,
    val adType: AdType,
    private val cappingRules: List<AdUnitRule>,
    val adUnits: List<AdUnit>,
    private val mediationFallback: Boolean,
    val isMrec: Boolean,
    val allowSetFloorPrice: Boolean
) {

    /**
     * The predicate strips leading and trailing characters at or below the space code, including
     * control characters, so " \tVideo\n" becomes "Video".
     */
    val name = name.trim { it <= ' ' }

    /**
     * The first ad unit in parse order, or AdUnit.DEFAULT when the list is empty, so it is never
     * null. bannerRefreshInterval and canFallbackToExchange both read from it, so an empty
     * placement such as DUMMY_PLACEMENT sees the default unit's values.
     */
    val defaultAdUnit: AdUnit
        get() = adUnits.firstOrNull() ?: AdUnit.DEFAULT

    /**
     * The parser stores -1 here when the ad unit had no refresh interval. Otherwise it stores at
     * least 5.
     */
    val bannerRefreshInterval: Int
        get() = defaultAdUnit.refreshInterval

    /**
     * An empty rule list gives false, because any on an empty list is false. Evaluation stops at
     * the first rule that reports this placement id as capped.
     */
    fun isCapped(impressionsStore: ImpressionsStore): Boolean {
        return cappingRules.any { rule -> rule.isCapped(id, impressionsStore) }
    }

    /**
     * A linear search returns the first ad unit with that id, so with duplicate ids the earlier
     * one wins. An unknown id yields AdUnit.DEFAULT rather than null, so a null check cannot
     * detect a miss.
     */
    fun getAdUnitWithId(adUnitId: Int): AdUnit {
        return adUnits.find { adUnit -> adUnitId == adUnit.id } ?: AdUnit.DEFAULT
    }

    /**
     * The parser sets this from "mediation_fallback", which defaults to true when the key is
     * absent.
     */
    fun canFallbackToMediation(): Boolean {
        return mediationFallback
    }

    /**
     * Only the first ad unit's "exchange_fallback" setting is consulted. The flags of any later ad
     * units are not read here, and false is passed to get as the default.
     */
    fun canFallbackToExchange(): Boolean {
        val adUnit = this.defaultAdUnit
        return adUnit.settings.get("exchange_fallback", false)
    }

    /**
     * isMrec and allowSetFloorPrice do not appear in this text.
     */
    override fun toString(): String {
        return "Placement{" +
            "name='" + name + '\''.toString() +
            ", id=" + id +
            ", adType=" + adType +
            ", cappingRules=" + cappingRules +
            ", adUnits=" + adUnits +
            ", mediationFallback=" + mediationFallback +
            ", bannerRefreshInterval=" + bannerRefreshInterval +
            '}'.toString()
    }

    /**
     * Factory method for parsing placements out of the configuration json response
     */
    companion object {
        /**
         * parsePlacements reads ids with optInt, which gives 0 rather than this value when "id" is
         * missing. So this value is only seen on DUMMY_PLACEMENT unless the JSON carries -1.
         */
        const val INVALID_ID = -1

        @JvmField
        val DUMMY_PLACEMENT = Placement(
            name = "",
            id = INVALID_ID,
            adType = AdType.UNKNOWN,
            cappingRules = emptyList(),
            adUnits = emptyList(),
            mediationFallback = true,
            isMrec = false,
            allowSetFloorPrice = false
        )

        /**
         * Callers pass the array found under this key, not the enclosing object.
         */
        const val JSON_KEY = "placements"
        /**
         * A null array yields an empty map. Entries that are not JSON objects are skipped, and a
         * later entry with the same id replaces an earlier one.
         */
        fun parsePlacements(placementsArray: JSONArray?, sdkConfigs: SdkConfiguration2, networksConfig: NetworksConfig): Map<Int, Placement> {
            if (placementsArray == null) {
                return emptyMap()
            }
            val placementsMap = HashMap<Int, Placement>()

            for (i in 0 until placementsArray.length()) {
                val placementJson = placementsArray.optJSONObject(i) ?: continue

                // A fresh list is created for each placement. The ad unit branch fills it and
                // returns it as adUnitsList.
                val adUnits = ArrayList<AdUnit>()
                // optString returns an empty string when the key is absent, and the constructor
                // then trims the name.
                val placementName = placementJson.optString("name")
                val placementId = placementJson.optInt("id")
                val adTypeString = placementJson.optString("type")
                // The ad type picks which SdkConfiguration2 config supplies the ad unit defaults,
                // and its name selects the network sub-configuration further down.
                val adType = AdType.fromPlacementType(adTypeString)
                val mrec = placementJson.optBoolean("mrec")
                val frequencyRules = placementJson.optJSONArray("frequency_limits")
                // Placement-level limits are built with 0 as the third FrequencyRule argument; ad
                // unit and network limits use 1 and 2.
                val placementCappingRules = if (frequencyRules == null) {
                    emptyList()
                } else {
                    val placementRules = ArrayList<AdUnitRule>()
                    // The try covers the whole loop, so one malformed rule ends parsing: for
                    // [valid, missing "seconds", valid] only the first rule is kept, and the error
                    // is logged.
                    try {
                        frequencyRules.let {
                            for (j in 0 until it.length()) {
                                val rule = it.getJSONObject(j)
                                val adsQuantity = rule.getInt("ads_quantity")
                                val seconds = rule.getInt("seconds")
                                placementRules.add(
                                    FrequencyRule(
                                        adsQuantity,
                                        seconds,
                                        0
                                    )
                                )
                            }
                        }
                    } catch (jsonException: JSONException) {
                        Logger.error("Failed to parse frequency rule", jsonException)
                    }
                    placementRules
                }

                // AdType.UNKNOWN is mapped to the interstitial config, so every type gets a
                // default provider.
                val sdkConfiguration = when (adType) {
                    AdType.INTERSTITIAL -> sdkConfigs.interstitialConfig()
                    AdType.REWARDED -> sdkConfigs.rewardedConfig()
                    AdType.BANNER -> sdkConfigs.bannerConfig()
                    AdType.UNKNOWN -> sdkConfigs.interstitialConfig()
                }

                val adUnitsArray = placementJson.optJSONArray("ad_units")

                val adUnitsList = if (adUnitsArray == null) {
                    emptyList()
                } else {
                    for (index in 0 until adUnitsArray.length()) {
                        val adUnitJson = adUnitsArray.optJSONObject(index) ?: continue
                        val adUnitName = adUnitJson.optString("name")
                        val adUnitId = adUnitJson.optInt("id")
                        val refresh = adUnitJson.optJSONObject("refresh")
                        // -1 marks that no interval was given. When "interval" is present, a floor
                        // of 5 applies: 3 becomes 5, 30 stays 30, and a non-numeric value reads as
                        // 0 through optInt and becomes 5.
                        var refreshInterval = -1
                        if (refresh != null && refresh.has("interval")) {
                            refreshInterval = max(refresh.optInt("interval"), 5)
                        }

                        val adUnitSettings = AdUnitSettings()
                        // Raw values from opt are stored as-is, so a missing key stores whatever
                        // opt returns for it, without conversion here.
                        adUnitSettings.put("tta", adUnitJson.opt("tta"))
                        adUnitSettings.put("fill_cooldown_time", adUnitJson.opt("fill_cooldown_time"))
                        adUnitSettings.put("auction_request_timeout", adUnitJson.opt("auction_request_timeout"))
                        adUnitSettings.put("exchange_load_timeout", adUnitJson.opt("exchange_load_timeout"))
                        // optString yields an empty string for a missing mode, and that empty
                        // string is what gets parsed.
                        adUnitSettings.put(
                            "fallback_mode_on_request",
                            FallbackModes.parseOnRequest(adUnitJson.optString("fallback_mode_on_request"))
                        )
                        adUnitSettings.put(
                            "fallback_mode_on_show",
                            FallbackModes.parseOnShow(adUnitJson.optString("fallback_mode_on_show"))
                        )
                        adUnitSettings.put("exchange_fallback", adUnitJson.optBooleanLenient("exchange_fallback"))
                        adUnitSettings.put("fallback_threshold_on_request", adUnitJson.optFallbackThresholdOnRequest())

                        // If assigning the provider throws, the error is only logged. The ad unit
                        // is still built, just without defaults from the global configuration.
                        try {
                            adUnitSettings.defaultValueProvider = sdkConfiguration
                        } catch (e: Throwable) {
                            Logger.error("Default values for this adunit will not be provided by the global configurations object")
                        }

                        val adUnitFrequencyRules = adUnitJson.optJSONArray("frequency_limits")

                        // Ad-unit-level limits use 1 as the third FrequencyRule argument. As with
                        // the placement rules, a malformed entry drops itself and everything after
                        // it.
                        val adUnitCappingRules = if (adUnitFrequencyRules == null) {
                            emptyList()
                        } else {
                            val adUnitRules = ArrayList<AdUnitRule>()
                            try {
                                adUnitFrequencyRules.let {
                                    for (j in 0 until it.length()) {
                                        val rule = it.getJSONObject(j)
                                        val adsQuantity = rule.getInt("ads_quantity")
                                        val seconds = rule.getInt("seconds")
                                        adUnitRules.add(
                                            FrequencyRule(
                                                adsQuantity,
                                                seconds,
                                                1
                                            )
                                        )
                                    }
                                }
                            } catch (jsonException: JSONException) {
                                Logger.error("Failed to parse frequency rule", jsonException)
                            }
                            adUnitRules
                        }

                        val waterfallNetwork = adUnitJson.optJSONArray("waterfall")

                        val networks = if (waterfallNetwork == null) {
                            emptyList()
                        } else {
                            ArrayList<NetworkModel>().apply {
                                // Counts only the waterfall entries that reach the final else
                                // branch. Each such entry receives the updated count, starting at
                                // 1, while the other branches pass 0. For example, [programmatic,
                                // custom A, known name, custom B] gets 0, 1, 0, 2.
                                var nonStaticNetworkCount = 0
                                for (j in 0 until waterfallNetwork.length()) {
                                    val network = waterfallNetwork.optJSONObject(j) ?: continue
                                    val networkName = network.optString("network")
                                    val networkId = network.optInt("id")
                                    val networkPlacementId = network.optString("placement_id")
                                    val isProgrammatic = network.optBoolean("programmatic")
                                    // Both prices default to 0.0 when absent. Only the else branch
                                    // below uses "cpm".
                                    val defaultNetworkCpm = network.optDouble("cpm", 0.0)
                                    val networkTwoDecimalCpm = network.optDouble("pricing_value", 0.0)

                                    val networkFrequencyRules =
                                        network.optJSONArray("frequency_limits")
                                    // Network-level limits use 2 as the third FrequencyRule
                                    // argument.
                                    val networkCappingRules = if (networkFrequencyRules == null) {
                                        emptyList()
                                    } else {
                                        val networkRules = ArrayList<AdUnitRule>()
                                        try {
                                            networkFrequencyRules.let {
                                                for (k in 0 until it.length()) {
                                                    val rule = it.getJSONObject(k)
                                                    val adsQuantity = rule.getInt("ads_quantity")
                                                    val seconds = rule.getInt("seconds")
                                                    networkRules.add(
                                                        FrequencyRule(
                                                            adsQuantity,
                                                            seconds,
                                                            2
                                                        )
                                                    )
                                                }
                                            }
                                        } catch (jsonException: JSONException) {
                                            Logger.error(
                                                "Failed to parse frequency rule",
                                                jsonException
                                            )
                                        }
                                        networkRules
                                    }

                                    val instanceData = network.optJSONObject("instance_data")

                                    val predictedEcpm: Double
                                    val ecpmOverride: Double
                                    // Without an "instance_data" object, both values are 0.0. Only
                                    // the else branch passes them on to NetworkModel.
                                    if (instanceData != null) {
                                        predictedEcpm = instanceData.optDouble("predicted_ecpm", 0.0)
                                        ecpmOverride = instanceData.optDouble("ecpm_override", 0.0)
                                    } else {
                                        predictedEcpm = 0.0
                                        ecpmOverride = 0.0
                                    }
                                    // Every key of "instance_data", including "predicted_ecpm" and
                                    // "ecpm_override", is mapped to its raw opt value.
                                    val instanceDataMap = if (instanceData == null) {
                                        emptyMap()
                                    } else {
                                        instanceData.keys().asSequence()
                                            .associateWith(instanceData::opt)
                                    }

                                    // The network entry is parsed first, and then defaults are
                                    // attached. The lookup goes to the network's config by name,
                                    // falling back to NetworksConfig's default, and then to the
                                    // entry for adType.name, falling back to that network config's
                                    // default. Any Throwable is logged with the network name and
                                    // placement id, and the config is kept without defaults.
                                    val config = InstanceConfiguration.parse(network).apply {
                                        try {
                                            val networkConfiguration =
                                                networksConfig.get(networkName, networksConfig.defaultConfiguration)
                                            val default =
                                                networkConfiguration.get(adType.name, networkConfiguration.defaultConfiguration)
                                            defaultValueProvider = default
                                        } catch (t: Throwable) {
                                            Logger.format(
                                                "Default values for this network model - %s instance %s -  will not be provided by the ad unit configurations object",
                                                networkName,
                                                networkPlacementId
                                            )
                                        }
                                    }

                                    when {
                                        // The programmatic check comes first, so a programmatic
                                        // entry whose name is also in NetworkNames.allNames takes
                                        // this branch with 2, not 4. This branch and the next pass
                                        // only the pricing value, with 0.0 for the cpm, predicted
                                        // eCPM and override.
                                        isProgrammatic -> {
                                            add(
                                                NetworkModel(
                                                    networkName, networkId, adType,
                                                    2, adUnitId, networkPlacementId,
                                                    networkCappingRules, instanceDataMap,
                                                    0.0,
                                                    networkTwoDecimalCpm,
                                                    0.0,
                                                    0.0,
                                                    config,
                                                    0
                                                )
                                            )
                                        }

                                        // Non-programmatic entries with a name in
                                        // NetworkNames.allNames get 4 and a final argument of 0.
                                        NetworkNames.allNames.contains(networkName) -> {
                                            add(
                                                NetworkModel(
                                                    networkName, networkId, adType,
                                                    4, adUnitId, networkPlacementId,
                                                    networkCappingRules, instanceDataMap,
                                                    0.0, networkTwoDecimalCpm, 0.0, 0.0,
                                                    config,
                                                    0
                                                )
                                            )
                                        }

                                        else -> {
                                            // This branch alone advances the counter and passes
                                            // cpm, predicted eCPM and override. It uses 1 as the
                                            // fourth argument.
                                            nonStaticNetworkCount++
                                            add(
                                                NetworkModel(
                                                    networkName, networkId, adType,
                                                    1, adUnitId, networkPlacementId,
                                                    networkCappingRules, instanceDataMap,
                                                    defaultNetworkCpm,
                                                    networkTwoDecimalCpm,
                                                    predictedEcpm,
                                                    ecpmOverride,
                                                    config, nonStaticNetworkCount
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // A missing "exchange_url" becomes an empty string, not null.
                        val exchangeUrl = adUnitJson.optString("exchange_url")

                        // The when maps true and false directly, and any other result, such as
                        // null, becomes TriState.UNDEFINED.
                        val autoRequestTriState = when (adUnitJson.optBooleanLenient("auto_request")) {
                            true -> TriState.TRUE
                            false -> TriState.FALSE
                            else -> TriState.UNDEFINED
                        }
                        val fastFirstRequest = adUnitJson.optBoolean("fast_first_request", false)
                        // Both a missing and an empty "fallback_url" end up as null, so AdUnit
                        // never receives an empty string here.
                        val fallbackUrl = adUnitJson.optString("fallback_url")
                            .takeIf { it.isNotEmpty() }

                        // Ad units keep their array order, which makes the first valid entry the
                        // placement's defaultAdUnit.
                        adUnits.add(
                            AdUnit(
                                adUnitName,
                                adUnitId,
                                adUnitCappingRules,
                                networks,
                                exchangeUrl,
                                adUnitSettings,
                                autoRequestTriState,
                                refreshInterval,
                                fastFirstRequest,
                                fallbackUrl
                            )
                        )
                    }

                    adUnits
                }

                // Defaults to true, so a placement without "mediation_fallback" can fall back to
                // mediation.
                val mediateToBool = placementJson.optBoolean("mediation_fallback", true)
                val allowSetFloorPrice = placementJson.optBoolean("allow_set_floor_price", false)
                val placement = Placement(
                    placementName,
                    placementId,
                    adType,
                    placementCappingRules,
                    adUnitsList,
                    mediateToBool,
                    mrec,
                    allowSetFloorPrice
                )

                // A missing "id" maps to key 0, and a duplicate id overwrites the placement stored
                // before it.
                placementsMap[placementId] = placement
            }
            // The result is a HashMap, so iteration order does not follow the JSON array order.
            return placementsMap
        }
    }
}
