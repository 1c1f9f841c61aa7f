/*
 * Maps each Marketplace ad-load error to a FairBid RequestFailure. MISSING_ADM,
 * IMAGE_DOWNLOAD_FAILED, DSP_HOST_MISSING and WEBVIEW_RENDERING_FAILED become INTERNAL.
 * UNSUPPORTED_PLACEMENT_TYPE becomes CONFIGURATION_ERROR and BANNER_VIDEO_AD_NOT_SUPPORTED becomes
 * UNAVAILABLE.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError

abstract class MarketplaceErrorMapper {

    companion object {

        @JvmStatic
        fun toRequestFailure(error: MarketplaceAdLoadError) = when (error) {
            MarketplaceAdLoadError.MISSING_ADM -> RequestFailure.INTERNAL
            MarketplaceAdLoadError.IMAGE_DOWNLOAD_FAILED -> RequestFailure.INTERNAL
            MarketplaceAdLoadError.UNSUPPORTED_PLACEMENT_TYPE -> RequestFailure.CONFIGURATION_ERROR
            MarketplaceAdLoadError.DSP_HOST_MISSING -> RequestFailure.INTERNAL
            MarketplaceAdLoadError.WEBVIEW_RENDERING_FAILED -> RequestFailure.INTERNAL
            MarketplaceAdLoadError.UNKNOWN -> RequestFailure.UNKNOWN
            MarketplaceAdLoadError.BANNER_VIDEO_AD_NOT_SUPPORTED -> RequestFailure.UNAVAILABLE
        }

    }

}
