/*
 * Wraps one lazily created Ogury banner view for mediation: fetch configures that view, attaches a
 * listener holding the result future, and starts the load, while show emits a display result
 * wrapping the same view. Both paths read the lazy view, so show reuses the instance that fetch
 * configured. Billable impressions are recorded on the shared AdDisplay.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryBannerAdSize
import com.ogury.ed.OguryBannerAdView
import io.presage.common.Mediation

internal class CachedBannerAd(
    oguryApiWrapper: OguryApiWrapper,
    adUnitId: String,
    context: Context,
    adDisplay: AdDisplay
) : BaseCachedAd<OguryBannerAdView>(adUnitId, context, adDisplay), CachedFetchableAd<OguryBannerAdView, ShowFailure> {

    /**
     * Built on the first read of value by either fetch or show, so each instance works with a
     * single banner view.
     */
    private val bannerViewLazy = lazy {
        OguryBannerAdView(
            context,
            Mediation("DT FairBid", "3.54.0")
        )
    }

    /**
     * Created once per instance, so every fetch call returns this same future; fetch passes it to
     * the listener.
     */
    private val adFuture = SettableFuture.create<DisplayableFetchResult>()

    /**
     * Reports availability unconditionally, without checking whether a load has finished.
     */
    override fun isAvailable() = true

    override fun onLoadError(showFailure: ShowFailure) {
        Logger.debug("OguryCachedInterstitialAd - onLoadError")
    }

    override fun onAdReady(ad: OguryBannerAdView) {
    }

    /**
     * Records the impression on the AdDisplay that show also returns, so callers read it there.
     */
    override fun markBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
        Logger.debug("OguryCachedInterstitialAd - onBillableImpression() called")
    }

    override fun show(): AdDisplay {
        adDisplay.displayEventStream.sendEvent(DisplayResult(OguryBannerViewWrapper(bannerViewLazy.value)))
        Logger.debug("OguryCachedInterstitialAd - show() called")
        return adDisplay
    }

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("OguryCachedBannerAd - load() called")
        val ad = bannerViewLazy.value
        val listener = OguryCachedBannerAdListener(
            adFuture, this@CachedBannerAd
        )
        ad.setListener(listener)
        ad.setAdImpressionListener(listener)
        // The size is fixed at 320x50 whatever the fetch options say.
        ad.setAdSize(OguryBannerAdSize.SMALL_BANNER_320x50)
        ad.setAdUnit(adUnitId)
        val pmnAd = fetchOptions.pmnAd
        val pmnAdMarkup = pmnAd?.markup
        // Markup is applied only when both the programmatic ad and its markup are non-null;
        // otherwise the view loads by ad unit alone.
        if (pmnAd != null && pmnAdMarkup != null) {
            ad.setAdMarkup(pmnAdMarkup)
        }
        ad.loadAd()
        return adFuture
    }
}
