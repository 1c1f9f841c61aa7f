/*
 * Loads and shows an InMobi banner for one placement. fetch() builds a FrameLayout that holds a
 * new InMobiBanner, sized by device and banner type. It attaches an InMobiBannerListener bound to
 * this object and to fetchResult, then loads either programmatic markup or a regular request. The
 * future is returned at once; apart from the empty-markup failure, this class does not complete it
 * itself. show() wraps the banner and its frame in a BannerDisplayable and emits it on the display
 * stream, or emits a NOT_READY error when no banner exists, while onError destroys the banner and
 * clears the frame.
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
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner

internal class InMobiCachedBannerAd(
    private val placementId: Long,
    private val context: Context,
    private val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : CachedFetchableAd<InMobiBanner, InMobiAdRequestStatus> {
    /**
     * Assigned in each fetch branch that creates a banner, always before banner is set, so a
     * non-null banner implies this frame is initialized.
     */
    private lateinit var bannerFrame: FrameLayout
    private var banner: InMobiBanner? = null
    private lateinit var adListener: InMobiBannerListener
    /**
     * Created once per instance, so every fetch() call returns this same future.
     */
    private val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
    override fun isAvailable() = true

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("InMobiCachedBannerAd - load() called")
        adListener = InMobiBannerListener(this, fetchResult)
        if (fetchOptions.isPmnLoad) {
            // ifEmpty maps an empty markup string to null, so both null and empty markup take the
            // failure branch.
            val markup = fetchOptions.pmnAd?.markup?.ifEmpty { null }
            if (markup != null) {
                bannerFrame = FrameLayout(context)
                val bannerExtras: MutableMap<String, String?> = InMobiErrorMapper.extras
                // The programmatic path ignores the requested banner size: tablets get 728x90 dp
                // and other devices 320x50 dp, converted to pixels.
                val bannerLayoutParams = if (screenUtils.isTablet) {
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(728), screenUtils.dpToPx(90)
                    )
                } else {
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(320), screenUtils.dpToPx(50)
                    )
                }
                val banner = InMobiBanner(context, placementId)
                bannerFrame.addView(banner, bannerLayoutParams)
                banner.setExtras(bannerExtras)
                banner.setEnableAutoRefresh(false)
                banner.setListener(adListener)
                // Stored before load() so that show() and onError can reach the banner.
                this.banner = banner
                // Kotlin's toByteArray() encodes the markup as UTF-8 by default.
                banner.load(markup.toByteArray())
            } else {
                Logger.debug("InMobiCachedBannerAd - PMN markup is null or empty")
                // Fails immediately with INTERNAL without creating any view, leaving banner null
                // and bannerFrame uninitialized.
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "PMN markup is null or empty"
                        )
                    )
                )
            }
        } else {
            bannerFrame = FrameLayout(context)
            val bannerExtras: MutableMap<String, String?> = InMobiErrorMapper.extras
            // MREC requests get 300x250 dp on any device; otherwise the same tablet/phone choice
            // as the markup path applies, e.g. a phone without MREC gets 320x50 dp.
            val bannerLayoutParams =
                if (fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC) {
                    FrameLayout.LayoutParams(
                        screenUtils.dpToPx(300), screenUtils.dpToPx(250)
                    )
                } else {
                    if (screenUtils.isTablet) {
                        FrameLayout.LayoutParams(
                            screenUtils.dpToPx(728), screenUtils.dpToPx(90)
                        )
                    } else {
                        FrameLayout.LayoutParams(
                            screenUtils.dpToPx(320), screenUtils.dpToPx(50)
                        )
                    }
                }

            val banner = InMobiBanner(context, placementId)
            bannerFrame.addView(banner, bannerLayoutParams)
            banner.setExtras(bannerExtras)
            banner.setEnableAutoRefresh(false)
            banner.setListener(adListener)
            this.banner = banner
            // The non-programmatic path uses InMobi's regular load with the context instead of
            // markup bytes.
            banner.load(context)
        }
        return fetchResult
    }

    override fun onError(loadError: InMobiAdRequestStatus) {
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - ${loadError.statusCode} - ${loadError.message}.")
        // Runs only when a banner was created, which guarantees the lateinit frame was assigned
        // first.
        banner?.let {
            it.destroy()
            bannerFrame.removeAllViews()
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("InMobiCachedBannerAd - onShow() called")
        // The local copy lets the null check smart-cast the mutable property.
        val banner = banner
        if (banner != null) {
            val displayable =
                BannerDisplayable(banner, bannerFrame)
            adDisplay.displayEventStream.sendEvent(DisplayResult(displayable))
        } else {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        "Error when showing",
                        RequestFailure.INTERNAL
                    )
                )
            )
        }

        // Returns the constructor's adDisplay, whose display stream has just received the result
        // or error.
        return adDisplay
    }

    override fun onClick() {
        Logger.debug("InMobiCachedBannerAd - onClick() triggered")
        // Each click emits true on the click stream.
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLoad(ad: InMobiBanner) {
        Logger.debug("InMobiCachedBannerAd - onLoad() triggered")
    }
}
