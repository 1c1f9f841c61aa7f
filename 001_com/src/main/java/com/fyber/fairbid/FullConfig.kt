/*
 * Immutable bundle of parsed configuration: SDK and network settings, exchange data and placement
 * JSON by key, active-user reporting URL and cooldown in seconds, adapter, ad-transparency and
 * error settings.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import org.json.JSONObject

internal data class FullConfig(
    val sdkConfig: SdkConfigs,
    val networksConfiguration: NetworksConfig,
    val exchangeData: Map<String, ExchangeData>,
    val reportActiveUserUrl: String?,
    val reportActiveCooldownInSec: Int,
    val adapterConfigurations: List<AdapterConfiguration>,
    val placements: Map<String, JSONObject>,
    val adTransparencyConfiguration: AdTransparencyConfiguration,
    val testSuitePopupEnabled: Boolean,
    val errorConfiguration: ErrorConfiguration?
)
