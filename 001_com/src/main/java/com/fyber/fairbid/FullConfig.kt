/*
 * Immutable bundle of parsed configuration: SDK and network settings, exchange data, placements
 * by id, active-user reporting URL and cooldown in seconds, adapter, ad-transparency and
 * error settings.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.placements.Placement

internal data class FullConfig(
    val sdkConfig: SdkConfigs,
    val networksConfiguration: NetworksConfig,
    val exchangeData: Map<String, ExchangeData>,
    val reportActiveUserUrl: String?,
    val reportActiveCooldownInSec: Int,
    val adapterConfigurations: List<AdapterConfiguration>,
    val placements: Map<Int, Placement>,
    val adTransparencyConfiguration: AdTransparencyConfiguration,
    val testSuitePopupEnabled: Boolean,
    val errorConfiguration: ErrorConfiguration?
)
