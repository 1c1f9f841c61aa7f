/*
 * Wraps a HyBid banner view as a fetchable ad. fetch either renders supplied markup on the UI
 * thread or loads by zone id. The attached listener reports back through onAdLoaded or
 * onAdLoadError, which complete fetchResultFuture. show then emits the view, wrapped, on
 * adDisplay's display stream, and clicks go to its click stream.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import net.pubnative.lite.sdk.models.AdSize
import net.pubnative.lite.sdk.models.ImpressionTrackingMethod
import net.pubnative.lite.sdk.views.HyBidAdView
import java.util.concurrent.ExecutorService

class HyBidCachedAd(
    verveSDKAPIWrapper: VerveSDKAPIWrapper,
    context: Context,
    val zoneId: String,
    val mediationId: String?,
    val uiThreadExecutorService: ExecutorService
) : CachedFetchableAd<HyBidAdView, FetchFailureResult> {

    /**
     * One future per instance. The first load callback completes it, and every fetch call returns
     * this same object.
     */
    val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
    val vungleListener = VerveBannerListener(this, VerveListenerHelper())
    val adView = verveSDKAPIWrapper.createHyBidAdView(context)
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    /**
     * The listener is attached at construction, before any fetch, so both the render path and the
     * load path report through a listener already bound to this view.
     */
    init {
        vungleListener.attachAdView(adView)
    }

    private fun renderMarkup(pmnAd: PMNAd) {
        adView.renderAd(pmnAd.markup, vungleListener)
    }

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        adView.setMediationVendor(HB_MEDIATION_VENDOR)
        val pmnAd = fetchOptions.pmnAd
        // With markup present, rendering happens on the UI executor, and the mediation flag, size
        // and tracking-method setup are skipped.
        if (pmnAd != null) {
            uiThreadExecutorService.execute {
                renderMarkup(pmnAd)
            }
        } else {
            adView.apply {
                setMediation(true)
                // Tablets get 728x90 and other devices get 320x50.
                val adSize = if (fetchOptions.isTablet) {
                    AdSize.SIZE_728x90
                } else {
                    AdSize.SIZE_320x50
                }
                setAdSize(adSize)
                load(
                    mediationId,
                    zoneId,
                    vungleListener
                )
                // The tracking method is set after load has been called on the view.
                setTrackingMethod(ImpressionTrackingMethod.AD_VIEWABLE)
            }
        }
        return fetchResultFuture
    }

    override fun show(): AdDisplay {
        VerveBannerWrapper(adView).let {
            adDisplay.displayEventStream.sendEvent(DisplayResult(it))
        }
        return adDisplay
    }

    /**
     * Returns true whatever the load state.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * The loaded view argument is unused, since adView is already held. The result wraps this
     * instance so it can be shown later.
     */
    override fun onAdLoaded(ad: HyBidAdView) {
        fetchResultFuture.set(DisplayableFetchResult(this))
    }

    /**
     * A load failure completes the same future with the failure taken from loadError.
     */
    override fun onAdLoadError(loadError: FetchFailureResult) {
        fetchResultFuture.set(DisplayableFetchResult(loadError.fetchFailure))
    }

    companion object {
        private const val HB_MEDIATION_VENDOR = "f"
    }
}
