/*
 * Holds the results of a configuration refresh: exchange data by key, placements by id,
 * the active-user report URL, and the ad-transparency settings.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.placements.Placement

data class RefreshedConfig(
    val exchangeData: Map<String, ExchangeData>,
    val reportActiveUserUrl: String?,
    val placements: Map<Int, Placement>,
    val adTransparencyConfiguration: AdTransparencyConfiguration
)
