/*
 * Limits a banner's pixel height to a ceiling chosen by device class and banner size: 90 dp on
 * tablets or 50 dp on phones for SMART and BANNER, and 250 dp for MREC on both, converted through
 * ScreenUtils.dpToPx. Requests without internal banner options keep their height.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.request.MediationRequest

internal class BannerHeightCalculator(
    val screenUtils: ScreenUtils,
    analyticsReporter: MediationEventReporter
) {
    val analyticsReporter: AnalyticsReporter = analyticsReporter

    /**
     * Caps [height] at the maximum height for the requested banner size, unless the banner is adaptive.
     */
    fun clampBannerHeight(
        height: Int,
        mediationRequest: MediationRequest
    ): Int {
        return mediationRequest.internalBannerOptions?.let { options: InternalBannerOptions ->
            val maxHeightDp =
                if (screenUtils.isTablet) {
                    when (options.bannerSize) {
                        BannerSize.SMART, BannerSize.BANNER -> 90
                        BannerSize.MREC -> 250
                    }
                } else {
                    when (options.bannerSize) {
                        BannerSize.SMART, BannerSize.BANNER -> 50
                        BannerSize.MREC -> 250
                    }
                }
            val maxPxHeight = screenUtils.dpToPx(maxHeightDp)

            // Null falls through to the original height. For example, if dpToPx(50) gives 100 on a
            // phone, a height of 120 becomes 100, while 80 stays 80.
            if (options.isAdaptive || maxPxHeight <= 0 || height < maxPxHeight) null
            else maxPxHeight
        } ?: height
    }
}
