/*
 * Records analytics for adapter start success, failure and timeout, then relays start results to
 * the app's listeners on the main thread through mainHandler. Per-network results go to
 * `listener`, and overall mediation results go to `fairBidListener`. Every adapter callback casts
 * `reporter` to MediationEventReporter, so it must be one. Each notify method reads the listener
 * into a local before posting, so the queued callback goes to whichever listener was set at that
 * moment. A mediation failure is passed on at most once per instance.
 */
package com.fyber.fairbid.sdk.mediation

import android.os.Handler
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.ads.mediation.renamedNetworks
import com.fyber.fairbid.AnalyticsProvider
import com.fyber.fairbid.NetworkNameDataProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.SenderUtils
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.ListenerObservable
import com.fyber.fairbid.AnalyticsEventType
import java.util.concurrent.atomic.AtomicBoolean

class FairBidListenerHandler(
    private val mainHandler: Handler,
    private val reporter: AnalyticsProvider
) : FairBidListenerSink {

    /**
     * Set on the first mediation failure and never reset, so later failures are dropped for the
     * life of this object.
     */
    private val failureReported = AtomicBoolean(false)

    override var listener: MediationStartedListener? = null

    override var fairBidListener: FairBidListener? by ListenerObservable(this)

    override fun onAdapterStarted(adapter: NetworkAdapter) {
        val canonicalName = adapter.canonicalName
        // Throws ClassCastException if the reporter passed to the constructor is not a
        // MediationEventReporter.
        val eventReporter = reporter as MediationEventReporter
        val event = eventReporter.eventFactory.createEvent(AnalyticsEventType.ADAPTER_START_SUCCESS)
        event.networkInfo = NetworkNameDataProvider(canonicalName)
        SenderUtils.sendEvent(eventReporter.eventSender, event, "event", event, false)
        notifyNetworkStarted(adapter)
    }

    override fun onAdapterFailedToStart(network: String, reason: AdapterErrorCode) {
        (reporter as MediationEventReporter).reportAdapterStartFailure(network, reason)
        notifyNetworkFailedToStartByName(network, reason)
    }

    override fun onAdapterFailedToStart(adapter: NetworkAdapter, reason: AdapterErrorCode) {
        (reporter as MediationEventReporter).reportAdapterStartFailure(adapter.canonicalName, reason)
        notifyAdapterFailedToStart(adapter, reason)
    }

    /**
     * A timeout only produces an analytics event; no listener is called, so the app hears about
     * this adapter only when it later starts or fails.
     */
    override fun onAdapterTakingTooLongToStart(adapter: NetworkAdapter, startTimeout: Long) {
        val canonicalName = adapter.canonicalName
        val eventReporter = reporter as MediationEventReporter
        val event = eventReporter.eventFactory.createEvent(AnalyticsEventType.ADAPTER_START_TIMEOUT)
        event.networkInfo = NetworkNameDataProvider(canonicalName)
        event.customParams["start_timeout"] = startTimeout
        SenderUtils.sendEvent(eventReporter.eventSender, event, "event", event, false)
    }

    override fun onMediationStarted() {
        notifyMediationStarted()
    }

    override fun onMediationFailedToStart(errorMessage: String, errorCode: Int) {
        notifyMediationFailedToStart(errorMessage, errorCode)
    }

    private fun notifyNetworkStarted(adapter: NetworkAdapter) {
        // The comparison ignores case, so "X" and "x" match; the matching network is hidden from
        // the app listener, although its analytics event was already sent.
        if (Network.FYBERMARKETPLACE.canonicalName.equals(adapter.canonicalName, true)) {
            return
        }
        // With no listener set, nothing is posted and the event is not replayed if one is set
        // later.
        val listener = listener ?: return
        mainHandler.post {
            listener.onNetworkStarted(
                MediatedNetwork(
                    adapter.marketingName,
                    adapter.marketingVersion
                )
            )
        }
    }

    /**
     * Only a name is known here, so the reported network has a renamed name and a null version.
     */
    private fun notifyNetworkFailedToStartByName(name: String, errorCode: AdapterErrorCode) {
        if (Network.FYBERMARKETPLACE.canonicalName.equals(name, true)) {
            return
        }
        val listener = listener ?: return
        mainHandler.post {
            listener.onNetworkFailedToStart(
                MediatedNetwork(
                    renamedNetworks(name),
                    null
                ),
                errorCode.description
            )
        }
    }

    private fun notifyAdapterFailedToStart(
        adapter: NetworkAdapter,
        errorCode: AdapterErrorCode
    ) {
        if (Network.FYBERMARKETPLACE.canonicalName.equals(adapter.canonicalName, true)) {
            return
        }
        val listener = listener ?: return

        // The version is reported only for adapters where isOnBoard is true; otherwise the
        // listener receives null.
        val adapterVersion = if (adapter.isOnBoard()) adapter.marketingVersion else null
        mainHandler.post {
            listener.onNetworkFailedToStart(
                MediatedNetwork(
                    adapter.marketingName,
                    adapterVersion
                ),
                errorCode.description
            )
        }
    }

    private fun notifyMediationStarted() {
        // Unlike failure, success has no once-only guard, so each call posts another
        // mediationStarted.
        val l = fairBidListener ?: return

        mainHandler.post {
            l.mediationStarted()
        }
    }

    private fun notifyMediationFailedToStart(errorMessage: String, errorCode: Int) {
        // compareAndSet makes the check and the set a single step, so only one thread can see
        // false. The flag is set even when fairBidListener is null, so a failure with no listener
        // still uses up the single report.
        if (failureReported.compareAndSet(false, true).not()) {
            // already failed
            return
        }

        val l = fairBidListener ?: return

        mainHandler.post {
            l.mediationFailedToStart(errorMessage, errorCode)
        }
    }
}
