/*
 * Wraps an Ogury interstitial as a cached ad that the mediation layer loads, shows and polls for
 * availability. load attaches a listener bound to this ad's result future. It then either loads
 * from programmatic markup or does a plain load, and returns that future. The Ogury ad object is
 * built lazily on first use, so load, show and isAvailable all share one instance per cached ad.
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
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.common.OguryMediation

internal class OguryCachedAd(
    oguryAPIWrapper: OguryApiWrapper,
    adUnitId: String,
    context: Context,
    adDisplay: AdDisplay
) : BaseCachedAd(adUnitId, context, adDisplay, false),
    TpnAdLoader {

    /**
     * Every call to load hands back this same future instance rather than a new one.
     */
    val futureResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

    private val oguryInterstitialAd: OguryInterstitialAd by lazy {
        createOguryInterstitialAd(oguryAPIWrapper, context, adUnitId)
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("OguryCachedInterstitialAd - load() called")
        // A fresh listener is attached on each load, holding both the future and this ad.
        val listener = OguryInterstitialListener(futureResult, this)
        oguryInterstitialAd.setListener(listener)
        if (fetchOptions.isPmnLoad) {
            val pmnAd = fetchOptions.pmnAd
            val markup: String? = pmnAd?.markup
            // With no usable markup, the Ogury load is never called. The future is set at once to
            // an INTERNAL failure, so the caller already sees the error when load returns.
            if (markup.isNullOrEmpty() || pmnAd == null) {
                Logger.debug("OguryCachedInterstitialAd - PMN markup is null or empty")
                val errorMessage = "PMN markup is null or empty"
                futureResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            errorMessage
                        )
                    )
                )
            } else {
                oguryInterstitialAd.load(pmnAd.markup)
            }
        } else {
            oguryInterstitialAd.load()
        }
        return futureResult
    }

    override fun show(): AdDisplay {
        oguryInterstitialAd.show()
        Logger.debug("OguryCachedInterstitialAd - show() called")
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        Logger.debug("OguryCachedInterstitialAd - isAvailable() called")
        return oguryInterstitialAd.isLoaded
    }

    companion object {
        fun createOguryInterstitialAd(
            oguryAPIWrapper: OguryApiWrapper,
            context: Context,
            adUnitId: String
        ): OguryInterstitialAd {
            // The shared mediation value must be an OguryMediation for this cast to succeed.
            // Construction happens on the first access of oguryInterstitialAd.
            return OguryInterstitialAd(
                context,
                adUnitId,
                OguryApiWrapper.mediation.value as OguryMediation
            )
        }
    }
}
