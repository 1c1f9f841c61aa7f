/*
 * Extends IdUtils so that offer wall start options can turn off advertising-id attribution, in
 * which case findCachedAd returns null without waiting.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class OfferWallIdUtils(
    applicationContext: ContextReference,
    activityProvider: ContextReference,
    @JvmField val offerWallStartOptions: OfferWallStartOptions,
    fairBidStartOptions: FairBidStartOptions,
    startFetch: Callable<*>
) : IdUtils(applicationContext, activityProvider, fairBidStartOptions, startFetch) {

    // Waits up to timeoutMs for the pending lookup; on failure the last known value is returned
    override fun findCachedAd(timeoutMs: Long): AdvertisingIdInfo.Attribution? {
        if (offerWallStartOptions.isAdvertisingIdDisabled) {
            return null
        }
        // A timeout, failure or cast error leaves attribution unchanged, while a null
        // attributionFuture counts as a success with null, which overwrites it.
        runCatching {
            attributionFuture?.get(timeoutMs, TimeUnit.MILLISECONDS) as AdvertisingIdInfo.Attribution?
        }.onSuccess {
            attribution = it
        }.onFailure {
            Logger.trace(it)
        }
        return attribution
    }
}
