/*
 * Loads and shows an Ogury rewarded ad, serving both as the cached ad handed to display code and
 * as its own loader. load() attaches a listener bound to a single future, then starts either a
 * markup (PMN) load or a plain load. show() and isAvailable() call straight into the same lazily
 * created OguryRewardedAd.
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
import com.ogury.ad.OguryRewardedAd

internal class OguryCachedRewardedAdLoader(
    oguryApiWrapper: OguryApiWrapper,
    adUnitId: String,
    context: Context,
    adDisplay: AdDisplay
) : BaseCachedAd(adUnitId, context, adDisplay, true), TpnAdLoader {
    /**
     * Created once per instance, so every call to load() returns this same future.
     */
    private val future: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

    /**
     * Created on first access, by whichever of load(), show() or isAvailable() runs first.
     */
    private val rewardedAd: Lazy<OguryRewardedAd> = lazy {
        createRewardedAd(oguryApiWrapper, context, adUnitId)
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("OguryCachedRewardedAd - load() called")
        rewardedAd.value.setListener(OguryCachedRewardedAdListener(future, this))

        // PMN loads need non-empty markup. Without it the future fails with INTERNAL and no SDK
        // load is started.
        if (fetchOptions.isPmnLoad) {
            val markup = fetchOptions.pmnAd?.markup
            if (!markup.isNullOrEmpty()) {
                rewardedAd.value.load(markup)
            } else {
                Logger.debug("OguryCachedRewardedAd - PMN markup is null or empty")
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.INTERNAL, "PMN markup is null or empty")
                    )
                )
            }
        } else {
            rewardedAd.value.load()
        }
        return future
    }

    override fun show(): AdDisplay {
        rewardedAd.value.show()
        Logger.debug("OguryCachedRewardedAd - show() called")
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        Logger.debug("OguryCachedRewardedAd - isAvailable()")
        return rewardedAd.value.isLoaded()
    }

    private companion object {
        /**
         * Builds the ad with the mediation value held by OguryApiWrapper's companion.
         */
        fun createRewardedAd(
            oguryApiWrapper: OguryApiWrapper,
            context: Context,
            adUnitId: String,
        ): OguryRewardedAd {
            return OguryRewardedAd(
                context,
                adUnitId,
                OguryApiWrapper.mediation.value
            )
        }
    }
}
