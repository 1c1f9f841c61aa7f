/*
 * Bundles the configuration, adapter pool, executor, analytics, privacy, tracking, expiration and
 * user dependencies that ad loading needs into one object. It also carries a concurrent request
 * map and a single no-op loader shared by every instance.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Holds the shared dependencies used when loading ads.
 */
internal class MediationLoaderContext(
    val mediationConfig: MediationConfig,
    val adapterPool: AdapterPool,
    executorService: ScheduledThreadPoolExecutor,
    val analyticsReporter: WaterfallAnalyticsReporter,
    val clockHelper: Utils.ClockHelper,
    val idUtils: IdUtils,
    val trackingIDsUtils: TrackingIdsUtils,
    val privacyHandler: GdprPrivacyHandler,
    val screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.Factory,
    val expirationManager: ExpirableTracker,
    val odtHandler: OdtAnalyticsTracker,
    val analyticsDataHolder: AnalyticsDataHolder,
    val user: IUser
) {

    /**
     * The thread pool passed to the constructor is exposed only through the
     * ScheduledExecutorService interface.
     */
    val executorService: ScheduledExecutorService = executorService
    /**
     * A ConcurrentHashMap lets threads read and write entries without external locking; keys and
     * values are untyped.
     */
    val requestMap = ConcurrentHashMap<Any, Any>()

    companion object {
        val noOpLoader = NoOpAdLoader()
    }
}
