/*
 * One ad unit of a placement: its id and name, its capping rules, its waterfall of network
 * models, its settings (timeouts, fallback modes, exchange fallback flag, ... backed by the SDK
 * configuration of its ad type), its exchange and fallback URLs, its auto-request option, its
 * banner refresh interval in seconds (-1 when none) and whether it takes part in the fast first
 * request. Callers read its values under several names (id/type/weight, networkModels/networks,
 * configuration/parameters/..., refreshInterval/bannerRefreshInterval).
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel

class AdUnitConfig(
    val name: String,
    val adUnitId: Int,
    val cappingRules: List<CappingRule>,
    val waterfallItems: List<NetworkModel>,
    val defaultValueProvider: AdUnitDefaults,
    val exchangeUrl: String,
    autoRequest: TriState,
    val refreshIntervalInSec: Int,
    val fastFirstRequest: Boolean,
    val fallbackUrl: String?
) {
    val id: Int get() = adUnitId
    val type: Int get() = adUnitId
    val weight: Int get() = adUnitId
    // The network an ad unit stands for on its own, without a network of its waterfall: the exchange.
    val networkType: NetworkType get() = NetworkType.FYBER_MARKET_PLACE
    val networkName: String get() = name

    val networkModels: List<NetworkModel> get() = waterfallItems
    val networks: List<NetworkModel> get() = waterfallItems

    val configuration: AdUnitDefaults get() = defaultValueProvider
    val adUnitConfiguration: AdUnitDefaults get() = defaultValueProvider
    val parameterStore: AdUnitDefaults get() = defaultValueProvider
    val parameters: AdUnitDefaults get() = defaultValueProvider
    val extras: AdUnitDefaults get() = defaultValueProvider

    val refreshInterval: Int get() = refreshIntervalInSec
    val bannerRefreshInterval: Int get() = refreshIntervalInSec

    val isFastFirstEnabled: Boolean get() = fastFirstRequest
    val marketplaceUrl: String get() = exchangeUrl
    val caps: List<CappingRule> get() = cappingRules

    /** The ad unit's own auto-request choice; null leaves it to the SDK configuration. */
    val autoRequestOptions = AutoRequestOptions(autoRequest.value)
    val settings: AutoRequestOptions get() = autoRequestOptions

    /** The "tta" setting in seconds. */
    fun getBaseDelaySeconds(): Int = defaultValueProvider.get("tta", 0)

    fun getPrognosedSpotCPMInSeconds(): Int = getBaseDelaySeconds()

    /** The "auction_request_timeout" setting in seconds. */
    fun getAuctionTimeout(): Int = defaultValueProvider.get("auction_request_timeout", DEFAULT_AUCTION_TIMEOUT_SECONDS)

    class AutoRequestOptions(val forceAutoRequest: Boolean?) {
        val autoRequest: Boolean? get() = forceAutoRequest
    }

    override fun toString(): String =
        "AdUnitConfig{name='$name', id=$adUnitId, networks=${waterfallItems.size}, exchangeUrl='$exchangeUrl'}"

    companion object {
        private const val DEFAULT_AUCTION_TIMEOUT_SECONDS = 5

        /** The ad unit used when a placement has none, or none with the asked id. */
        @JvmField
        val DUMMY_AD_UNIT = AdUnitConfig(
            name = "",
            adUnitId = -1,
            cappingRules = emptyList(),
            waterfallItems = emptyList(),
            defaultValueProvider = AdUnitDefaults(),
            exchangeUrl = "",
            autoRequest = TriState.UNDEFINED,
            refreshIntervalInSec = -1,
            fastFirstRequest = false,
            fallbackUrl = null
        )

        @JvmField
        val DEFAULT = DUMMY_AD_UNIT
    }
}
