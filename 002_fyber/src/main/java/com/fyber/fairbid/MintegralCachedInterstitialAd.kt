/*
 * Wraps a Mintegral interstitial for the CachedAd contract using two lazily created handlers: a
 * plain interstitial handler and a bid video handler. Neither is created here, and whichever one
 * other code first reads through value becomes the one this ad uses. Both isAvailable and show
 * check the plain handler first. show tells adDisplay's event stream when the ad can't be shown,
 * and otherwise hands display to the Mintegral SDK.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

class MintegralCachedInterstitialAd(
    private val unitId: String,
    private val context: Context,
    private val muteMode: Int,
    val adDisplay: AdDisplay
) : CachedAd {

    /**
     * Exposed as the Lazy itself so callers can test isInitialized without creating the handler,
     * and the mute mode is applied at creation.
     */
    val mintegralInterstitialHandler = lazy {
        MBNewInterstitialHandler(context, null, unitId).apply {
            playVideoMute(muteMode)
        }
    }

    val mintegralBidVideoHandler = lazy {
        MBBidInterstitialVideoHandler(context, null, unitId).apply {
            playVideoMute(muteMode)
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("MintegralCachedInterstitialAd - show() called")
        adDisplay.also {
            // isAvailable is false both when no handler was created and when the created one isn't
            // ready.
            if (!isAvailable()) {
                it.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else if (mintegralInterstitialHandler.isInitialized()) {
                mintegralInterstitialHandler.value.show()
            } else if (mintegralBidVideoHandler.isInitialized()) {
                mintegralBidVideoHandler.value.showFromBid()
            } else {
                it.displayEventStream.sendEvent(
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "Ad was not initialized",
                            RequestFailure.INTERNAL
                        )
                    )
                )
            }
        }

        return adDisplay
    }

    /**
     * Checking isInitialized first keeps this query from creating a handler, and if both exist the
     * plain handler decides.
     */
    override fun isAvailable(): Boolean = if (mintegralInterstitialHandler.isInitialized()) {
        mintegralInterstitialHandler.value.isReady
    } else if (mintegralBidVideoHandler.isInitialized()) {
        mintegralBidVideoHandler.value.isBidReady
    } else {
        false
    }
}
