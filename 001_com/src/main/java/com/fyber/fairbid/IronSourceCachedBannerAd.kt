/*
 * Presents an IronSource demand-only banner as a cached ad. The banner layout is built on the
 * first call to show or isAvailable and reused after that. show sends a DisplayResult wrapping the
 * layout and instance over the supplied AdDisplay's stream and returns that same AdDisplay. The ad
 * is available only when the layout has a banner view.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout

internal class IronSourceCachedBannerAd(
    private val instance: String,
    private val activityProvider: ActivityProvider,
    private val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : CachedInterstitialAdBase() {

    /**
     * Lazy, so the layout is bound to whichever foreground activity exists at first access, and
     * later activity changes do not rebuild it.
     */
    val bannerLayout = lazy { createBannerLayout() }

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedBannerAd - show() called")
        return adDisplay.apply {
            displayEventStream.sendEvent(DisplayResult(IronSourceBannerWrapper(bannerLayout.value, instance)))
        }
    }

    override fun isAvailable(): Boolean {
        val isAvailable = bannerLayout.value.bannerView != null

        Logger.debug("IronSourceCachedBannerAd - isAvailable $isAvailable")
        return bannerLayout.value.bannerView != null
    }

    private fun createBannerLayout(): ISDemandOnlyBannerLayout {
        // Tablets get SMART, and all other devices get BANNER.
        val size = if (screenUtils.isTablet) {
            ISBannerSize.SMART
        } else {
            ISBannerSize.BANNER
        }
        return IronSource.createBannerForDemandOnly(activityProvider.getForegroundActivity(), size)
    }
}
