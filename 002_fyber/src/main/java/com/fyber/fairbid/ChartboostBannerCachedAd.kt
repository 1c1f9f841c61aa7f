/*
 * Fetches and shows a Chartboost banner for one location through one shared fetch future. fetch()
 * either fails at once for programmatic loads or creates and caches a Banner. That Banner's
 * listener calls back into onLoad or onLoadError, which complete the future. show() displays
 * whichever banner was last stored, and the supplied AdDisplay carries the display result and
 * clicks.
 */
package com.fyber.fairbid

import android.content.Context

import com.chartboost.sdk.ads.Banner
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ChartboostBannerCachedAd(
    private val chartboostApiWrapper: ChartboostApiWrapper,
    private val screenUtils: ScreenUtils,
    private val context: Context,
    private val location: String,
    private val adDisplay: AdDisplay
) : CachedFetchableAd<Any, ShowFailure> {

    /**
     * Created once per instance, so every fetch() call returns this same future.
     */
    val fetchFuture = SettableFuture.create<DisplayableFetchResult>()
    var banner: Banner? = null

    override fun isAvailable(): Boolean = true

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("ChartboostBannerCachedAd - load() called")

        // Programmatic loads are answered at once with NO_FILL, and no Banner is created.
        if (fetchOptions.isPmnLoad) {
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "Chartboost does not have programmatic banners."
                    )
                )
            )
        } else {
            val fbSize: BannerSize =
                fetchOptions.internalBannerOptions?.bannerSize ?: BannerSize.SMART

            // Example: MREC gives MEDIUM; SMART, also used when no banner options are given, gives
            // LEADERBOARD on a tablet and STANDARD otherwise.
            val cbSize = when (fbSize) {
                BannerSize.MREC -> Banner.BannerSize.MEDIUM
                BannerSize.SMART -> {
                    if (screenUtils.isTablet) {
                        Banner.BannerSize.LEADERBOARD
                    } else {
                        Banner.BannerSize.STANDARD
                    }
                }
            }

            // Stored before cache() so show() can reach it even before onLoad replaces it with the
            // loaded instance.
            Banner(context, location, cbSize, ChartboostBannerListener(this)).also {
                banner = it
            }.cache()
        }

        return fetchFuture
    }

    override fun onClick() {
        Logger.debug("ChartboostBannerCachedAd - onClick() called")

        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLoad(ad: Any) {
        // Throws ClassCastException if the listener passes anything other than a Banner.
        val bannerAd = ad as Banner

        Logger.debug("ChartboostBannerCachedAd - onLoad() called")

        banner = bannerAd
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun onLoadError(showFailure: ShowFailure) {
        val loadError = showFailure as ChartboostLoadError

        Logger.debug("ChartboostBannerCachedAd - onLoadError() called")

        fetchFuture.set(DisplayableFetchResult(loadError.fetchFailure))
    }

    override fun show(): AdDisplay {
        // With no stored banner, the result carries a null display and the show() call below is
        // skipped.
        val result = DisplayResult(
            banner?.let { ChartboostBannerDisplay(it, screenUtils) }
        )

        banner?.show()

        adDisplay.displayEventStream.sendEvent(result)

        return adDisplay
    }
}
