/*
 * Wraps an IronSource demand-only banner as a cached banner ad. The banner is created lazily on
 * first use, and availability depends on whether it has a view. show publishes a display result
 * carrying the banner and the instance id to the display stream.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource

/**
 * [CachedAd] wrapper for IronSource banners
 */
internal class IronSourceCachedBannerAd(
    val instance: String,
    val activityProvider: ActivityProvider,
    val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : CachedBannerAd() {

    override val defaultBannerState = DefaultBannerState

    /**
     * Created on first access from isAvailable or show, using whichever activity is in the
     * foreground at that moment; later calls reuse the same banner.
     */
    private val banner by lazy {
        val foregroundActivity = activityProvider.foregroundActivity

        // Tablets get a smart banner, other devices the standard banner size
        val size = if (screenUtils.isTablet) {
            ISBannerSize.SMART
        } else {
            ISBannerSize.BANNER
        }

        IronSource.createBannerForDemandOnly(foregroundActivity, size)
    }

    /**
     * Calling this creates the banner if it does not exist yet.
     */
    override fun isAvailable(): Boolean {
        val available = banner.bannerView != null
        Logger.debug("IronSourceCachedBannerAd - isAvailable $available")
        return banner.bannerView != null
    }

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedBannerAd - show() called")
        // No availability check happens here; the banner is wrapped with the instance id and sent
        // as the display result before adDisplay is returned.
        val displayableResult =
            DisplayResult(IronSourceBannerDisplay(banner, instance))
        adDisplay.displayEventStream.sendEvent(displayableResult)
        return adDisplay
    }
}
