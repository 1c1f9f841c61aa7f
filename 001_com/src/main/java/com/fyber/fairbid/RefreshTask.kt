/*
 * One banner refresh: when its timer fires, the banner view shows the result of the refresh
 * auction it started after the current banner's impression, unless the view is gone or the limit
 * is reached. While the app is in the background the refresh waits for it to come back. An
 * automatic timer is then run again after the interval; a manual one waits for the next call.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ScheduledExecutorService

internal class RefreshTask(
    private val pauseSignal: PauseSignal,
    private val manualRefresh: Boolean,
    private val bannerView: BannerView2,
    private val intervalSeconds: Int,
    private val callback: RefreshCallback,
    private val refreshLimit: Int,
    private val executorService: ScheduledExecutorService
) : RefreshScheduler.RetryTask() {

    override fun run() {
        if (refreshScheduler.cancelled || callback.isLimitReached) {
            Logger.debug("BannerView - refresh stopped (cancelled or limit of $refreshLimit reached)")
            return
        }
        if (pauseSignal.paused.get()) {
            pauseSignal.listeners.add(object : PauseSignal.PauseListener {
                override fun onPause(pauseSignal: PauseSignal) = Unit

                override fun onResume(pauseSignal: PauseSignal) {
                    pauseSignal.listeners.remove(this)
                    executorService.execute(this@RefreshTask)
                }
            })
            return
        }
        val refreshed = bannerView.refreshedDisplayBannerResultFuture
        refreshed.addListener(SettableFuture.Listener { result, _ ->
            val request = bannerView.refreshRequest
            if (result != null && result.displayResult.isSuccess && request != null) {
                bannerView.refreshedDisplayBannerResultFuture = SettableFuture.create()
                bannerView.onAuctionComplete(result, request)
            } else {
                Logger.debug("BannerView - no refreshed banner every $intervalSeconds s, keeping the current one")
            }
            if (!manualRefresh) refreshScheduler.onRetry()
        }, executorService)
    }
}
