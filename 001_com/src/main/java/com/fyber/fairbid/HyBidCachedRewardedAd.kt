/*
 * Wraps a HyBid rewarded ad as a cached ad that can be loaded and shown. The constructor builds
 * the SDK ad with its listener and links the two both ways. load starts either a markup-based load
 * or a normal mediated load, and returns one shared fetch future in both cases. show plays the ad
 * if it is ready, and otherwise reports NOT_READY on the display object.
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
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

abstract class HyBidCachedRewardedAd(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    appToken: String?,
    val adDisplay: AdDisplay,
) : TpnAdLoader,
    CachedAd {

    /**
     * Created once per instance, so every call to load returns this same future.
     */
    val fetchResult = SettableFuture.create<DisplayableFetchResult>()

    private val hyBidRewardedAd: HyBidRewardedAd

    init {
        // The listener is created before the ad, because the ad's constructor needs it; the ad is
        // then set back on the listener.
        val rewardedListener = HyBidRewardedListener(this, HyBidListenerHelper())
        // The app token is passed only when one is given; otherwise the constructor without a
        // token is used.
        hyBidRewardedAd = if (appToken != null) {
            HyBidRewardedAd(context, appToken, zoneId, rewardedListener)
        } else {
            HyBidRewardedAd(context, zoneId, rewardedListener)
        }
        rewardedListener.rewardedAd = hyBidRewardedAd
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchID = fetchOptions.pmnAd
        hyBidRewardedAd.setMediationVendor("f")
        // When isPmnLoad is set, the ad is prepared from the markup in pmnAd, and null is passed
        // if pmnAd is missing. Otherwise a normal mediated load is started.
        if (fetchOptions.isPmnLoad) {
            hyBidRewardedAd.prepareAd(fetchID?.markup)
        } else {
            hyBidRewardedAd.setMediation(true)
            hyBidRewardedAd.load()
        }

        return fetchResult
    }

    override fun show(): AdDisplay {
        if (hyBidRewardedAd.isReady) {
            hyBidRewardedAd.show()
        } else {
            // When the ad is not ready, the SDK is not asked to show it, and NOT_READY is sent to
            // the display object instead.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return hyBidRewardedAd.isReady()
    }

}
