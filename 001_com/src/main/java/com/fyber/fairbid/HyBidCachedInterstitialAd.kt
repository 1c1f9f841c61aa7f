/*
 * Wraps a HyBidInterstitialAd as both loader and cached ad, with results delivered through a
 * future and an AdDisplay rather than return values. load starts either a markup-based or a
 * mediated fetch and returns the same loadFuture on every call. show either starts the ad or emits
 * NOT_READY.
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

import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd

abstract class HyBidCachedInterstitialAd(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    appToken: String?
) : TpnAdLoader, CachedAd {
    val loadFuture = SettableFuture.create<DisplayableFetchResult>()
    private val interstitialAd: HyBidInterstitialAd
    val adDisplay = AdDisplay.newBuilder().build()

    init {
        // The listener must exist before the ad, because the ad's constructor takes it.
        val listener = VerveInterstitialListener(this, HyBidListenerHelper())

        // A non-null appToken selects the constructor that takes it; otherwise the zone-only
        // constructor is used.
        interstitialAd =
            appToken?.let { HyBidInterstitialAd(context, it, zoneId, listener) }
                ?: HyBidInterstitialAd(context, zoneId, listener)

        // The listener receives its ad reference only after construction, closing the circular
        // dependency between the two.
        listener.interstitialAd = interstitialAd
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        interstitialAd.setMediationVendor("f")
        // A PMN load renders the supplied markup through prepareAd, and a null pmnAd passes null.
        // Otherwise the ad is flagged as mediated and fetched by the SDK.
        if (fetchOptions.isPmnLoad) {
            interstitialAd.prepareAd(fetchOptions.pmnAd?.markup)
        } else {
            interstitialAd.setMediation(true)
            interstitialAd.load()
        }

        return loadFuture
    }

    override fun show(): AdDisplay {
        // An unloaded ad reports NOT_READY through the same AdDisplay that callers already
        // observe.
        if (interstitialAd.isReady) {
            interstitialAd.show()
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return interstitialAd.isReady
    }
}
