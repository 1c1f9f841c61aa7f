/*
 * Bundles the mediation collaborators into one constructor-injected holder so they can be passed
 * around together. It adds no logic of its own.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class MediationDependencies(
    val mediationConfig: MediationConfig,
    val adapterPool: AdapterPool,
    val executorService: ScheduledThreadPoolExecutor,
    val analyticsReporter: MediationEventReporter,
    val clockHelper: Utils.ClockHelper,
    val idUtils: IdUtils,
    val trackingIDsUtils: InstallIdProvider,
    val privacyHandler: PrivacyHandler,
    val screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.Factory,
    val expirationManager: ExpirableRegistry,
    val odtHandler: OdtIdRequester,
    val analyticsDataHolder: DataHolder,
    val user: IUser
) {
    /**
     * A ConcurrentHashMap, so threads may read and write it at the same time, but it rejects null
     * keys and values; each holder gets its own map.
     */
    val requestMap: MutableMap<Pair<Constants.AdType, Int>, ExchangeFallback> = ConcurrentHashMap()

    companion object {
        // One NoOpCachedAd shared by every holder, created when the companion object is first
        // used.
        val sharedInstance: NoOpCachedAd = NoOpCachedAd()
    }
}
