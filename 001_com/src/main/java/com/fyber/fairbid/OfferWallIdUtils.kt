/*
 * Offer wall variant of IdUtils whose advertising id lookup returns null when TCF blocks it or the
 * offer wall options disable the advertising id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class OfferWallIdUtils(
    contextReference: ContextReference,
    activityProvider: ContextReference,
    private val offerWallStartOptions: OfferWallStartOptions,
    fairBidStartOptions: PrivacyState,
    scheduledThreadPoolExecutor: ScheduledThreadPoolExecutor,
    isTcfBlocked: () -> Boolean
) : IdUtils(
    contextReference,
    activityProvider,
    fairBidStartOptions,
    scheduledThreadPoolExecutor,
    AdvertisingIdCallable(contextReference.applicationContext),
    isTcfBlocked
) {

    override fun getAdvertisingIdInfo(timeoutMillis: Long): AdvertisingIdInfo? {
        if (isTcfBlocked()) {
            return null
        }

        if (offerWallStartOptions.isAdvertisingIdDisabled) {
            return null
        }

        // If get times out or throws, the failure is logged and the previously stored
        // advertisingIdInfo is returned unchanged; a null future stores null.
        runCatching {
            advertisingIdInfo = advertisingIdFuture?.get(timeoutMillis, TimeUnit.MILLISECONDS)
        }.onFailure(Logger::trace)

        return advertisingIdInfo
    }
}
