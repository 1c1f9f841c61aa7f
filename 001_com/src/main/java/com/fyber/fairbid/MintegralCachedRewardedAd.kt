/*
 * Caches a rewarded video for one unit id and shows it through one of two SDK handlers, a regular
 * one and a bid one. Both are created lazily with the configured mute setting. show and
 * isAvailable pick the handler by which lazy value has been initialized, checking the regular one
 * first. Outcomes are reported on the shared AdDisplay's event stream.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler

class MintegralCachedRewardedAd(
    private val unitId: String,
    private val context: Context,
    private val muteVideo: Int,
    val adDisplay: AdDisplay
) : CachedRewardedAd() {

    /**
     * The first read of value builds the handler with the application context and applies
     * muteVideo; until then isInitialized() is false.
     */
    val rewardVideoHandler = lazy {
        createRewardVideoHandler().also { handler ->
            handler.playVideoMute(muteVideo)
        }
    }

    val bidRewardVideoHandler = lazy {
        createBidRewardVideoHandler().also { handler ->
            handler.playVideoMute(muteVideo)
        }
    }

    private fun createRewardVideoHandler(): MBRewardVideoHandler =
        MBRewardVideoHandler(context.applicationContext, null, unitId)

    private fun createBidRewardVideoHandler(): MBBidRewardVideoHandler =
        MBBidRewardVideoHandler(context.applicationContext, null, unitId)

    override fun show(): AdDisplay {
        Logger.debug("MintegralCachedRewardedAd - show() called")

        return adDisplay.apply {
            // NOT_READY also covers the case where neither handler has been created, because
            // isAvailable is then false.
            if (!isAvailable()) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                // Same order as isAvailable: when both handlers exist, the regular one is used.
                if (rewardVideoHandler.isInitialized()) {
                    rewardVideoHandler.value.show("")
                } else if (bidRewardVideoHandler.isInitialized()) {
                    bidRewardVideoHandler.value.showFromBid("")
                } else {
                    displayEventStream.sendEvent(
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
        }
    }

    /**
     * Returns the regular handler's isReady or the bid handler's isBidReady, and false when
     * neither exists. Because isInitialized() is checked first, reading this property never
     * creates a handler.
     */
    override fun isAvailable(): Boolean =
            if (rewardVideoHandler.isInitialized()) {
                rewardVideoHandler.value.isReady
            } else if (bidRewardVideoHandler.isInitialized()) {
                bidRewardVideoHandler.value.isBidReady
            } else {
                false
            }
}
