/*
 * Holds one placement's configuration: its id, ad type, ad units, capping rules and fallback
 * flags. Ad-unit lookups fall back to a dummy ad unit instead of returning null. Because of that,
 * the banner refresh interval and the exchange fallback flag always read from either the first ad
 * unit or the dummy unit.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnitConfig
import com.fyber.fairbid.CappingRule
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.NetworksConfig
import com.fyber.fairbid.PlacementParser
import com.fyber.fairbid.SdkConfigs
import com.fyber.fairbid.internal.Constants
import org.json.JSONArray

class Placement(
    name: String,
    val id: Int,
    val adType: Constants.AdType,
    private val cappingRules: List<CappingRule>,
    val adUnits: List<AdUnitConfig>,
    private val mediationFallback: Boolean,
    val isMrec: Boolean,
    val allowSetFloorPrice: Boolean
) {

    companion object {
        const val JSON_KEY = "placements"
        const val INVALID_ID = -1

        /** The placements of the configuration's placements array, by id. */
        internal fun parsePlacements(placementsJson: JSONArray?, sdkConfigs: SdkConfigs, networksConfig: NetworksConfig) =
            PlacementParser.parsePlacements(placementsJson, sdkConfigs, networksConfig)

        /**
         * Shared instance with INVALID_ID, no ad units and no capping rules, so it is never capped
         * and every ad-unit lookup returns the dummy ad unit; mediation fallback is allowed.
         */
        @JvmField
        val DUMMY_PLACEMENT = Placement(
            name = "",
            id =  INVALID_ID,
            adType = Constants.AdType.UNKNOWN,
            cappingRules = emptyList(),
            adUnits = emptyList(),
            mediationFallback = true,
            isMrec = false,
            allowSetFloorPrice = false
        )
    }

    /**
     * Trims leading and trailing characters at or below the space code, which also strips control
     * characters.
     */
    val name = name.trim { it <= ' ' }

    val defaultAdUnit: AdUnitConfig
        get() = this.adUnits.firstOrNull() ?: AdUnitConfig.DUMMY_AD_UNIT

    val bannerRefreshInterval: Int
        get() = defaultAdUnit.bannerRefreshInterval

    /**
     * Returns the dummy ad unit rather than null when no ad unit has this id; with duplicate ids,
     * the first one in the list wins.
     */
    fun getAdUnitWithId(adUnitId: Int): AdUnitConfig {
         return this.adUnits.firstOrNull { it.id == adUnitId } ?: AdUnitConfig.DUMMY_AD_UNIT
    }

    /**
     * An empty rule list returns false right away; otherwise the rules are checked in order, and
     * the first one that reports this id as capped stops the loop.
     */
    fun isCapped(impressionsStore: ImpressionsStore): Boolean {
        if (cappingRules.isEmpty()) return false

        // capped as soon as any rule caps this placement
        for (rule in cappingRules) {
            if (rule.isCapped(this.id, impressionsStore)) {
                return true
            }
        }

        return false
    }

    fun canFallbackToMediation(): Boolean {
        return this.mediationFallback
    }

    fun canFallbackToExchange(): Boolean {
        // Reads exchange_fallback from the default ad unit's extras and defaults to false; a
        // placement with no ad units reads it from the dummy unit's extras.
        return defaultAdUnit.extras.get("exchange_fallback", false)
    }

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
}
