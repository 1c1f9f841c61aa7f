/*
 * Turns rewarded-ad lifecycle callbacks into RewardedListener calls, passing the integer instance
 * id as a string. Each event goes to two listeners. The primary listener is called through a post
 * to the main handler, and the fallback listener is called directly on the calling thread. Both
 * references are read from the same ListenerHandler at event time, so a missing listener is simply
 * skipped. After a successful show, a listener on the display's reward future reports completion.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class RewardedAdapter(
    autoRequestController: AutoRequestController,
    executorService: ScheduledThreadPoolExecutor,
    uiThreadExecutor: HandlerExecutorService,
    val mainHandler: Handler,
    fullscreenAdCloseTimestampTracker: ClockedMapStore,
    userSessionTracker: UserSessionTracker,
    val listenerHandler: ListenerHandler,
    fetcher: MediationFetchFunction
) : BaseLifecycleEventConsumer(
    Constants.AdType.REWARDED,
    autoRequestController,
    executorService,
    uiThreadExecutor,
    fullscreenAdCloseTimestampTracker,
    userSessionTracker,
    fetcher
) {
    /**
     * This is the same ListenerHandler object as listenerHandler; the separate name only marks
     * where the fallback listener is read.
     */
    val rewardedHandler = listenerHandler

    override fun onImpressionLogged(instanceId: Int, impressionData: ImpressionData) {
        (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
            // The primary listener is captured now but invoked later on the main handler's thread,
            // so the direct fallback call below may run before it.
            mainHandler.post { notifyShowFailure(it, instanceId, impressionData) }
        }

        (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.onShowFailure(instanceId.toString(), impressionData)
    }

    override fun onBillableImpression(instanceId: Int, impressionData: ImpressionData) {
        (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
            mainHandler.post { notifyShow(it, instanceId, impressionData) }
        }

        (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.onShow(instanceId.toString(), impressionData)
    }

    override fun onAdClosed(instanceId: Int) {
        (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
            mainHandler.post { notifyHide(it, instanceId) }
        }

        (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.onHide(instanceId.toString())
    }

    /**
     * Both listeners get onAvailable or onUnavailable, chosen by inventoryAvailable. For example,
     * false for instance 7 leads to onUnavailable("7").
     */
    override fun onFallbackLoad(
        instanceId: Int,
        inventoryAvailable: Boolean
    ) {
        (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
            mainHandler.post { notifyAvailability(inventoryAvailable, it, instanceId) }
        }

        (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.apply {
            if (inventoryAvailable) {
                onAvailable(instanceId.toString())
            } else {
                onUnavailable(instanceId.toString())
            }
        }
    }

    override fun onAdClicked(instanceId: Int) {
        (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
            mainHandler.post { notifyClick(it, instanceId) }
        }

        (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.onClick(instanceId.toString())
    }

    override fun onAdError(instanceId: Int, requestId: String) {
        (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
            mainHandler.post { notifyRequestStart(it, instanceId, requestId) }
        }

        (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.onRequestStart(
            instanceId.toString(),
            requestId
        )
    }

    /**
     * The base handling runs first. Then a listener is attached to the display's reward future,
     * and it runs on uiExecutorService once the future resolves.
     */
    override fun onAdShowSuccess(adShowSuccessLifecycleEvent: AdShowRequest) {
        super.onAdShowSuccess(adShowSuccessLifecycleEvent)

        val instanceId = adShowSuccessLifecycleEvent.placementId
        val rewardListener = adShowSuccessLifecycleEvent.adDisplay.rewardListener
        // A null or false result both count as not rewarded, so only true reports a reward to the
        // listeners.
        rewardListener.addListener(SettableFuture.Listener<Boolean> { rewarded, _ ->
            val didReward = rewarded == true

            (listenerHandler.rewardedListener.get() as RewardedListener?)?.let {
                // Even though this code already runs on the UI executor, the primary listener is
                // still reached through the main handler, like every other event.
                mainHandler.post { notifyCompletion(it, instanceId, didReward) }
            }

            (rewardedHandler.rewardedParallelListener.get() as RewardedListener?)?.onCompletion(instanceId.toString(), didReward)
        }, uiExecutorService)
    }

    /**
     * Each helper converts the instance id to a string before calling the listener (42 becomes
     * "42"). The helpers only run inside the main-handler posts above.
     */
    companion object {
        private fun notifyRequestStart(
            listener: RewardedListener,
            instanceId: Int,
            requestId: String
        ) {
            listener.onRequestStart(instanceId.toString(), requestId)
        }

        private fun notifyHide(listener: RewardedListener, instanceId: Int) {
            listener.onHide(instanceId.toString())
        }

        private fun notifyShowFailure(
            listener: RewardedListener,
            instanceId: Int,
            impressionData: ImpressionData
        ) {
            listener.onShowFailure(instanceId.toString(), impressionData)
        }

        private fun notifyShow(
            listener: RewardedListener,
            instanceId: Int,
            impressionData: ImpressionData
        ) {
            listener.onShow(instanceId.toString(), impressionData)
        }

        private fun notifyClick(listener: RewardedListener, instanceId: Int) {
            listener.onClick(instanceId.toString())
        }

        private fun notifyCompletion(
            listener: RewardedListener,
            instanceId: Int,
            didReward: Boolean
        ) {
            listener.onCompletion(instanceId.toString(), didReward)
        }

        private fun notifyAvailability(
            inventoryAvailable: Boolean,
            listener: RewardedListener,
            instanceId: Int
        ) {
            if (inventoryAvailable) {
                listener.onAvailable(instanceId.toString())
            } else {
                listener.onUnavailable(instanceId.toString())
            }
        }
    }
}
