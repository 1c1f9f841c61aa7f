/*
 * Loads or renders a HyBid banner for one zone and exposes it for display. load either renders
 * supplied markup on the UI thread or requests an ad by app token and zone, and always returns the
 * same future. show then pushes the wrapped banner view into the display event stream. The
 * listener shares the adView and is handed this loader.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import net.pubnative.lite.sdk.models.AdSize
import net.pubnative.lite.sdk.models.ImpressionTrackingMethod
import net.pubnative.lite.sdk.views.HyBidAdView
import java.util.concurrent.ExecutorService

class HyBidAdLoader(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    private val zoneId: String,
    private val appToken: String?,
    private val uiThreadExecutorService: ExecutorService
) : TpnAdLoader, CachedAd {

    /**
     * One future per loader: every load call returns this same instance.
     */
    val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
    private val adListener = HyBidAdListener(this, HyBidListenerHelper())
    private val adView = HyBidAdView(context)
    val adDisplay = AdDisplay.newBuilder().build()

    init {
        adListener.adView = adView
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        adView.setMediationVendor("f")

        val pmnAd = fetchOptions.pmnAd
        if (pmnAd != null) {
            // Ad markup is available - render it
            uiThreadExecutorService.execute {
                adView.renderAd(pmnAd.markup, adListener)
            }
        } else {
            // No markup - load the ad
            adView.setMediation(true)
            // Tablets get the 728x90 size and all other devices get 320x50.
            adView.adSize = if (fetchOptions.isTablet) {
                AdSize.SIZE_728x90
            } else {
                AdSize.SIZE_320x50
            }
            adView.load(appToken, zoneId, adListener)
            adView.setTrackingMethod(ImpressionTrackingMethod.AD_VIEWABLE)
        }

        return fetchResultFuture
    }

    override fun show(): AdDisplay {
        // Each show call sends another display result on the one shared AdDisplay, wrapping the
        // same adView.
        adDisplay.displayEventStream.sendEvent(DisplayResult(HyBidBannerWrapper(adView)))
        return adDisplay
    }

    override fun isAvailable(): Boolean = true
}
