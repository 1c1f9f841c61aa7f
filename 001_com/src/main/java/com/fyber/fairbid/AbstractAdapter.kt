/*
 * Base for network adapters that need an activity, giving each one a result future and a common
 * way to fail a load. Subclasses supply adapterName, which only labels the warning that
 * onLoadError logs before completing the future with the failure.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

abstract class AbstractAdapter :
    ActivityRequiredCachedAd,
    TpnAdLoader {
    val instanceId: String
    val uiExecutorService: ExecutorService

    val futureResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

    var adapterData: Any? = null

    /**
     * Each adapter builds its own empty AdDisplay and passes it to the superclass along with the
     * activity provider and scheduled executor. The UI executor is kept here for subclasses.
     */
    constructor(
        instanceId: String,
        context: Context,
        activityProvider: ActivityProvider,
        uiExecutorService: ExecutorService,
        adType: Constants.AdType,
        executorService: ScheduledExecutorService
    ) : super(AdDisplay.newBuilder().build(), activityProvider, executorService) {
        // adType is not used
        this.instanceId = instanceId
        this.uiExecutorService = uiExecutorService
    }

    abstract fun adapterName(): String

    fun onLoadError(loadError: FetchFailure) {
        Logger.warn(adapterName() + " - onLoadError() called. Error: " + loadError.errorType)
        // The failure is wrapped as a displayable fetch result, so whoever waits on futureResult
        // receives it as the outcome.
        futureResult.set(DisplayableFetchResult(loadError))
    }

}
