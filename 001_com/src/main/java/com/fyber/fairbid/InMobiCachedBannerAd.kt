/*
 * Fetches an InMobi banner into a FrameLayout and hands it over for display. load picks a size,
 * builds the banner with auto-refresh off and a listener that holds this ad and the fetch future,
 * and then either loads programmatic (PMN) markup bytes or makes a regular request. When PMN
 * markup is missing, the future fails at once. onLoadFailure tears the banner down, and show emits
 * a result that wraps the banner and its frame, or a NOT_READY error if no banner was built.
 */
package com.fyber.fairbid

import android.content.Context
import android.widget.FrameLayout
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
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner

internal class InMobiCachedBannerAd(
    private val placementId: Long,
    private val context: Context,
    private val screenUtils: ScreenUtils
) : TpnAdLoader, CachedAd {
    //A Banner is fetch at fetch time but the instance is kept in the CachedAd so that we can
    // destroy it when not used anymore
    private lateinit var bannerFrame: FrameLayout
    /**
     * This is non-null only after load has built a banner, and whenever it is set bannerFrame is
     * set too. That is why onLoadFailure and show touch bannerFrame only inside banner?.let.
     */
    private var banner: InMobiBanner? = null
    private lateinit var adListener: InMobiBannerAdListener

    /**
     * Every call to load returns this same future.
     */
    private val fetchFuture = SettableFuture.create<DisplayableFetchResult>()

    /**
     * This is always true, so whether an ad can show depends on show finding a banner, not on this
     * check.
     */
    override fun isAvailable(): Boolean = true

    val adDisplay: AdDisplay =
        AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("InMobiCachedBannerAd - load() called")

        adListener = InMobiBannerAdListener(this, fetchFuture)

        if (fetchOptions.isPmnLoad) {
            val markup = fetchOptions.pmnAd?.markup
            // A null pmnAd, or null or empty markup, goes to the else branch, which fails the
            // fetch with RequestFailure.INTERNAL without creating any view.
            if (markup?.isNotEmpty() == true) {
                val frame = FrameLayout(context)
                bannerFrame = frame

                val extras = FailureMapper.extras

                // PMN banners have no MREC option: tablets get 728x90 dp and all other devices get
                // 320x50 dp, converted to pixels by screenUtils.
                val layoutParams = if (screenUtils.isTablet) {
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(728),
                        screenUtils.dpToPx(90)
                    )
                } else {
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(320),
                        screenUtils.dpToPx(50)
                    )
                }

                val tempBanner = InMobiBanner(context, placementId)
                frame.addView(tempBanner, layoutParams)
                tempBanner.setExtras(extras)
                // Auto-refresh is turned off, so the banner does not reload itself after this
                // load.
                tempBanner.setEnableAutoRefresh(false)
                tempBanner.setListener(adListener)
                banner = tempBanner

                // This loads the markup string's UTF-8 bytes instead of starting a request with
                // the context.
                tempBanner.load(markup.toByteArray())
            } else {
                Logger.debug("InMobiCachedBannerAd - PMN markup is null or empty")
                fetchFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "PMN markup is null or empty"
                        )
                    )
                )
            }
        } else {
            val frame = FrameLayout(context)
            bannerFrame = frame

            val extras = FailureMapper.extras

            val bannerSize = fetchOptions.internalBannerOptions?.bannerSize
            // MREC is checked before the device type, so a tablet that asks for MREC gets 300x250
            // dp, not 728x90.
            val layoutParams = if (bannerSize == BannerSize.MREC) {
                FrameLayout.LayoutParams(
                    screenUtils.dpToPx(300),
                    screenUtils.dpToPx(250)
                )
            } else if (screenUtils.isTablet) {
                FrameLayout.LayoutParams(
                    screenUtils.dpToPx(728),
                    screenUtils.dpToPx(90)
                )
            } else {
                FrameLayout.LayoutParams(
                    screenUtils.dpToPx(320),
                    screenUtils.dpToPx(50)
                )
            }

            val tempBanner = InMobiBanner(context, placementId)
            frame.addView(tempBanner, layoutParams)
            tempBanner.setExtras(extras)
            tempBanner.setEnableAutoRefresh(false)
            tempBanner.setListener(adListener)
            banner = tempBanner

            // The regular path starts a request with the context, and its result comes back
            // through adListener.
            tempBanner.load(context)
        }
        return fetchFuture
    }

    fun onLoadFailure(loadError: InMobiAdRequestStatus) {
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - ${loadError.statusCode} - ${loadError.message}.")
        // Destroys the failed banner and detaches it from the frame.
        banner?.let {
            it.destroy()
            bannerFrame.removeAllViews()
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("InMobiCachedBannerAd - onShow() called")
        // If load never built a banner, show sends a NOT_READY display error marked INTERNAL
        // instead of a display result.
        banner?.let {
            adDisplay.displayEventStream.sendEvent(DisplayResult(
                InMobiBannerDisplay(it, bannerFrame)
            ))
        } ?: adDisplay.displayEventStream.sendEvent(DisplayResult(DisplayResult.Error(
            DisplayResult.ErrorType.NOT_READY,
            "Error when showing",
            RequestFailure.INTERNAL
        )))
        return adDisplay
    }
}
