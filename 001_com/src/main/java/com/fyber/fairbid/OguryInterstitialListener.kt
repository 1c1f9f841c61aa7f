/*
 * Receives Ogury interstitial callbacks and turns them into FairBid fetch and display results.
 * Until onAdLoaded sets loadHandled, errors complete the fetch future as FetchFailure. After that,
 * errors, impressions and clicks go to the OguryCachedAd's display streams instead, and close is
 * passed to the cached ad.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryInterstitialAdListener
import java.util.concurrent.atomic.AtomicBoolean

internal class OguryInterstitialListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    val oguryCachedAd: OguryCachedAd
) : OguryInterstitialAdListener {

    /**
     * Turned true only once, by the first onAdLoaded. onAdError reads it to tell a failed fetch
     * from a failed display.
     */
    val loadHandled = AtomicBoolean(false)

    override fun onAdClicked(ad: OguryInterstitialAd) {
        oguryCachedAd.
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdClosed(ad: OguryInterstitialAd) {
        oguryCachedAd.onAdClosed()
    }

    /**
     * The same callback serves both phases, so loadHandled decides which result is sent: a
     * DisplayResult error on the display stream, or a FetchFailure on the future.
     */
    override fun onAdError(ad: OguryInterstitialAd, error: OguryAdError) {

        if(loadHandled.get()) {
            // Ad had loaded and now an error is sent through - this is a DisplayResult
            oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(
                when (error?.code) {
                    // Known error codes map to their own display error types. Any other code gives
                    // INTERNAL_ERROR with the SDK's message.
                    3002 -> DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.message, null)
                    3200 -> DisplayResult.Error(DisplayResult.ErrorType.AD_EXPIRED, error.message, null)
                    3202 -> DisplayResult.Error(DisplayResult.ErrorType.APP_NOT_FOREGROUND, error.message, null)
                    3203 -> DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, error.message, null)
                    null -> DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Some unknown error occurred", null)
                    else -> DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.message, null)
                }
            ))
            Logger.debug("OguryInterstitialListener - onAdError")
        } else {
            // Ad Hadn't loaded yet
            when {
                // No-fill is kept apart so mediation receives RequestFailure.NO_FILL. Every other
                // error is converted by OguryErrorMapper.toRequestFailure.
                OguryErrorMapper.isNoFill(error) -> {
                    fetchResult.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL, error.message
                            )
                        )
                    )
                    Logger.debug("OguryInterstitialListener - isNoFill")
                }
                else -> {
                    fetchResult.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                OguryErrorMapper.toRequestFailure(error), error.message
                            )
                        )
                    )
                    Logger.debug("OguryInterstitialListener - Unknown")
                }
            }
        }
    }

    /**
     * The impression, not the show call, is what reports a successful display.
     */
    override fun onAdImpression(ad: OguryInterstitialAd) {
        oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdLoaded(ad: OguryInterstitialAd) {
        // compareAndSet lets only the first load callback complete the future and flip the phase.
        // A repeated onAdLoaded does nothing.
        if(loadHandled.compareAndSet(false, true)) {
            Logger.debug("OguryInterstitialListener - onAdLoaded")
            fetchResult.set(DisplayableFetchResult(oguryCachedAd))
        }
    }
}
