/*
 * The ad-transparency metadata settings per ad format (interstitial, rewarded, banner) that
 * MetadataConfig reads, once for all networks and once per network; the same class as the parsed
 * AdTransparencyConfig, whose formats are AdFormatConfig (AdTypeConfig) entries.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfig
import com.fyber.fairbid.sdk.configs.adtransparency.AdTypeConfig

typealias AdFormatsMetadata = AdTransparencyConfig

typealias AdFormatConfig = AdTypeConfig
