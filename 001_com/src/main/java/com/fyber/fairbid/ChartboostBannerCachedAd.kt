/*
 * Loads and shows a Chartboost banner for one location. `load` fails PMN requests at once with
 * NO_FILL. Otherwise it picks a banner size, creates the banner with a listener that holds this
 * object, keeps it in `banner` and starts caching it. Every call returns the same `pendingFuture`,
 * which is created once per instance. `show` wraps whatever banner is stored and emits the result
 * on the `adDisplay` stream.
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
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader

class ChartboostBannerCachedAd(
    private val chartboostApiWrapper: ChartboostAdCache,
    private val screenUtils: ScreenUtils,
    private val context: Context,
    private val location: String,
) : TpnAdLoader, CachedAd {

    val adDisplay = AdDisplay.newBuilder().build()
    var banner: Banner? = null
    /**
     * Because there is a single future per instance, a second `load` on the same object returns a
     * future that may already be completed.
     */
    val pendingFuture = SettableFuture.create<DisplayableFetchResult>()

    override fun load(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("ChartboostBannerCachedAd - load() called")

        return if (options.isPmnLoad) {
            pendingFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "Chartboost does not have programmatic banners."
                    )
                )
            )
            pendingFuture
        } else {
            val internalBannerOptions = options.internalBannerOptions

            // MREC gives MEDIUM. Any other size, or missing options, gives LEADERBOARD on tablets
            // and STANDARD otherwise.
            val bannerSize = when (internalBannerOptions?.bannerSize) {
                BannerSize.MREC -> Banner.BannerSize.MEDIUM
                else -> if (screenUtils.isTablet) {
                    Banner.BannerSize.LEADERBOARD
                } else {
                    Banner.BannerSize.STANDARD
                }
            }

            Banner(context, location, bannerSize, ChartboostBannerCachedAdListener(this))
                .also {
                    banner = it
                    it.cache()
                }

            pendingFuture
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(): AdDisplay {
        // When `load` never created a banner, the result carries no displayable. The display event
        // is still sent.
        val displayResult = banner?.let {
            DisplayResult(ChartboostBannerDisplayable(it, screenUtils))
        } ?: DisplayResult.SUCCESS
        banner?.show()
        adDisplay.displayEventStream.sendEvent(displayResult)

        return adDisplay
    }
}
