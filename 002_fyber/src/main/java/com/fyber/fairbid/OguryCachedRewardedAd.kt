/*
 * Wraps an Ogury opt-in video ad as a cached rewarded ad. load4 attaches one listener for load and
 * impression callbacks, which is tied to a single fetch future. It then either loads PMN markup or
 * makes a plain load, and returns that future. The Ogury ad object is built lazily from the
 * constructor's context and ad unit id. show and isAvailable use the same instance. The reward and
 * InternalCachedAd callbacks in this class only log or do nothing.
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
import com.ogury.ed.OguryOptinVideoAd
import io.presage.common.Mediation

internal class OguryCachedRewardedAd(
    oguryAPIWrapper: OguryApiWrapper,
    adUnitId: String,
    context: Context,
    adDisplay: AdDisplay
) : BaseCachedAd4(adUnitId, context, adDisplay, true), InternalCachedAd<OguryOptinVideoAd, OguryError> {

    /**
     * One future per cached ad, returned by load4 and completed either by the listener or by the
     * markup check below.
     */
    private val fetchResult = SettableFuture.create<DisplayableFetchResult>()

    /**
     * The Ogury ad is created on first use of oguryAd, which happens in load4, show or
     * isAvailable.
     */
    private val lazyOguryAd = lazy {
        OguryOptinVideoAd(
            context,
            adUnitId,
            Mediation("DT FairBid", "3.54.0")
        )
    }

    val oguryAd by lazyOguryAd

    override fun load4(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("OguryCachedRewardedAd - load() called")
        // The listener is attached before any load starts, so load callbacks reach fetchResult.
        val adListener = OguryRewardedAdListener(fetchResult, this)
        oguryAd.setListener(adListener)
        oguryAd.setAdImpressionListener(adListener)
        if (fetchOptions.isPmnLoad) {
            val pmnAd = fetchOptions.pmnAd
            // A null pmnAd and empty markup are treated alike: the fetch fails at once with
            // INTERNAL, and no Ogury load is made.
            if (pmnAd?.markup.isNullOrEmpty()) {
                val reason = "PMN markup is null or empty"
                Logger.debug("OguryCachedRewardedAd - $reason")
                fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, reason)))
            } else {
                // pmnAd is non-null here because the null case took the branch above.
                oguryAd.setAdMarkup(pmnAd!!.markup)
                oguryAd.load()
            }
        } else {
            oguryAd.load()
        }
        return fetchResult
    }

    override fun show(): AdDisplay {
        oguryAd.show()
        Logger.debug("OguryCachedRewardedAd - show() called")
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        Logger.debug("OguryCachedRewardedAd - isAvailable()")
        // This reflects Ogury's own loaded flag; calling it before load4 still creates the Ogury
        // ad object.
        return oguryAd.isLoaded
    }

    override fun onReward() {
        Logger.debug("OguryCachedRewardedAd - onReward()")
    }

    override fun onAdLoaded(ad: OguryOptinVideoAd) {}
    override fun onLoadFailed(loadError: OguryError) {}
    override fun onImpression() {}
    override fun onDisplayFailed(displayFailure: OguryError) {}
}
