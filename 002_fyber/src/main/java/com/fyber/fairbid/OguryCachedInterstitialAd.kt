/*
 * Loads and shows an Ogury interstitial for one ad unit and hands the fetch result back through a
 * future. The Ogury ad object is created lazily on first use, and load wires in a listener that
 * completes the shared pending future. PMN loads need markup; plain loads just call load.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryInterstitialAd
import io.presage.common.Mediation

/**
 *
 * Wrapper around an Ogury interstitial ad
 *
 */
class OguryCachedInterstitialAd
internal constructor(
        oguryAPIWrapper: OguryApiWrapper,
        adUnitId: String,
        context: Context,
        adDisplay: AdDisplay)
    : OguryCachedAd(adUnitId, context, adDisplay), AdEventListener<OguryInterstitialAd, OguryError> {

    // Created on the first load, show or isAvailable call and reused afterwards, so every call
    // works on the same Ogury ad.
    private val oguryInterstitialAd by lazy {
        OguryInterstitialAd(context, adUnitId, Mediation("DT FairBid", "3.54.0"))
    }

    // One future per instance, created at construction; each load call returns this same object.
    private val pendingFetchResult = SettableFuture.create<DisplayableFetchResult>()

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("OguryCachedInterstitialAd - load() called")
        // The listener is registered for both load and impression events before load starts, so no
        // callback arrives without a receiver.
        val listener = OguryCachedInterstitialAdListener(pendingFetchResult, this)
        oguryInterstitialAd.setListener(listener)
        oguryInterstitialAd.setAdImpressionListener(listener)
        if (fetchOptions.isPmnLoad) {
            val markup = fetchOptions.pmnAd?.markup
            if (!markup.isNullOrEmpty()) {
                oguryInterstitialAd.setAdMarkup(markup)
                oguryInterstitialAd.load()
            } else {
                Logger.debug("OguryCachedInterstitialAd - PMN markup is null or empty")
                // Missing or empty markup fails the fetch at once with an INTERNAL failure and
                // never contacts Ogury.
                pendingFetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "PMN markup is null or empty"
                        )
                    )
                )
            }
        } else {
            oguryInterstitialAd.load()
        }
        return pendingFetchResult
    }

    // Shows without checking isLoaded and returns the shared adDisplay for the caller to observe.
    override fun show(): AdDisplay {
        oguryInterstitialAd.show()
        Logger.debug("OguryCachedInterstitialAd - show() called")
        return adDisplay
    }

    override fun isAvailable(): Boolean {
            Logger.debug("OguryCachedInterstitialAd - isAvailable() called")
            return oguryInterstitialAd.isLoaded
        }

    override fun onImpression() {}

    override fun onLoadError(loadError: OguryError) {}

    override fun onLoad(ad: OguryInterstitialAd) {}

    override fun onDisplayFailure(displayFailure: OguryError) {}
}
