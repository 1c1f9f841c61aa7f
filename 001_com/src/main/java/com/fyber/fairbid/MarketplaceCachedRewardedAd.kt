/*
 * Puts a Marketplace rewarded ad behind the activity-requiring cached-ad base class, with a new
 * AdDisplay for each instance. Loading asks the bridge for the placement using the ad markup and
 * network credentials, and hands MarketplaceRewardedLoadListener this ad and the fetch future.
 * Availability and showing both depend on rewardedAd, which stays null until something assigns it.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd
import org.json.JSONObject
import java.util.concurrent.ScheduledExecutorService

class MarketplaceCachedRewardedAd(
    activityProvider: ActivityProvider,
    private val placementId: String,
    private val marketplaceBridge: MarketplaceBridge,
    scheduledExecutorService: ScheduledExecutorService,
) : ActivityRequiredBannerCachedAd(
    AdDisplay.newBuilder().build(),
    activityProvider,
    scheduledExecutorService,
) {

    var rewardedAd: MarketplaceRewardedAd? = null

    override fun isAvailable(): Boolean = rewardedAd?.isAvailable == true

    override fun show(activity: Activity) {
        Logger.debug("MarketplaceCachedRewardedAd - show() called")
        // With no rewardedAd, nothing is shown and NOT_READY is sent on the display stream.
        rewardedAd?.show(
            activity,
            MarketplaceRewardedAdListener(
                this
            )
        ) ?: adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
    }

    override fun load(
        fetchOperation: SettableFuture<DisplayableFetchResult>,
        adMarkup: JSONObject,
        networkcreds: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedRewardedAd - load() called")
        marketplaceBridge.loadRewardedAd(
            placementId,
            adMarkup,
            networkcreds,
            MarketplaceRewardedLoadListener(
                this,
                fetchOperation
            )
        )
    }
}
