/*
 * Shows an ironSource demand-only rewarded video for one instance id. The ad is registered with the
 * rewarded listener's activeAds before the show, so the display callbacks reach its AdDisplay; when
 * the SDK has no video available, it reports NOT_READY.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.ironsource.mediationsdk.IronSource

internal class IronSourceCachedRewardedAd(
    val instanceId: String,
    val activityProvider: ActivityProvider,
    private val rewardedListener: IronSourceCachedRewardedAdListener,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedInterstitialAdBase() {

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedRewardedAd - show() called")
        if (!IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            rewardedListener.activeAds[instanceId] = this
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
        return adDisplay
    }

    override fun isAvailable(): Boolean = IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
}
