/*
 * Forwards network adapter and mediation startup events to an analytics sink and to registered
 * listeners. Each adapter event is reported to the AnalyticsSink first. Then, unless the network
 * matches the marketplace network or no listener is set, a callback is submitted to the
 * main-thread executor. Setting fairBidListener also overwrites listener, so both paths share one
 * object unless listener is later assigned on its own. Mediation failure is delivered at most once
 * per handler instance.
 */
package com.fyber.fairbid.sdk.mediation

import com.fyber.fairbid.MainThreadExecutor
import com.fyber.fairbid.AnalyticsSink
import com.fyber.fairbid.MediationListenerRegistry
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.ads.mediation.renamedNetworks
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

class FairBidListenerHandler(
    private val mainThreadExecutorService: MainThreadExecutor,
    private val reporter: AnalyticsSink
) : MediationListenerRegistry {
    
    /**
     * Set by the first onMediationFailedToStart call and never reset, so every later failure
     * report on this handler is dropped.
     */
    private val mediationFailed = AtomicBoolean(false)

    override var listener: MediationStartedListener? = null
    
    // Setting the FairBid listener also registers it as the mediation started listener
    override var fairBidListener: FairBidListener? by Delegates.observable(null as? FairBidListener) { _, _, newValue -> listener = newValue }

    fun onAdapterStarted(adapter: NetworkAdapter) {
        reporter.reportAdapterStarted(adapter.canonicalName)
        // Reading the property once into a local means the queued task uses the listener present
        // when the event arrived, even if the property is later cleared or replaced.
        val finalListener = listener
        val canonicalName = adapter.canonicalName
        
        // The marketplace network is still reported to analytics but never reaches the listener;
        // the match ignores case, so a differently cased name is also skipped.
        if (!Network.FYBERMARKETPLACE.canonicalName.equals(canonicalName, ignoreCase = true) && finalListener != null) {
            mainThreadExecutorService.submit({ notifyNetworkStarted(finalListener, adapter) }, true)
        }
    }

    /**
     * Used when only a network name is known, so the listener receives no version for it.
     */
    fun onAdapterFailedToStart(network: String, reason: StartFailureReason) {
        reporter.reportAdapterFailedToStart(network, reason)
        val finalListener = listener
        
        if (!Network.FYBERMARKETPLACE.canonicalName.equals(network, ignoreCase = true) && finalListener != null) {
            mainThreadExecutorService.submit({ notifyNetworkFailedToStart(finalListener, network, reason) }, true)
        }
    }

    fun onAdapterFailedToStart(adapter: NetworkAdapter, reason: StartFailureReason) {
        reporter.reportAdapterFailedToStart(adapter.canonicalName, reason)
        val finalListener = listener
        val canonicalName = adapter.canonicalName
        
        if (!Network.FYBERMARKETPLACE.canonicalName.equals(canonicalName, ignoreCase = true) && finalListener != null) {
            // A version is passed only when isOnBoard is true; otherwise the listener gets a null
            // version.
            val marketingVersion = if (adapter.isOnBoard) adapter.marketingVersion else null
            mainThreadExecutorService.submit({ notifyAdapterFailedToStart(finalListener, adapter, marketingVersion, reason) }, true)
        }
    }

    fun onAdapterTakingTooLongToStart(adapter: NetworkAdapter, startTimeout: Long) {
        // Only analytics hears about slow starts; no listener callback is made.
        reporter.reportAdapterTakingTooLongToStart(adapter.canonicalName, startTimeout)
    }

    /**
     * Unlike failure, this has no once-only guard, so each call posts another notification.
     */
    fun onMediationStarted() {
        val fairBidListener = fairBidListener
        if (fairBidListener != null) {
            mainThreadExecutorService.submit({ notifyMediationStarted(fairBidListener) }, true)
        }
    }

    fun onMediationFailedToStart(errorMessage: String, errorCode: Int) {
        // compareAndSet lets exactly one concurrent caller through, and it sets the flag even when
        // no listener is registered, so a listener set afterwards never learns of the failure.
        if (mediationFailed.compareAndSet(false, true)) {
            val fairBidListener = fairBidListener
            if (fairBidListener != null) {
                mainThreadExecutorService.submit({ notifyMediationFailedToStart(fairBidListener, errorMessage, errorCode) }, true)
            }
        }
    }
    
    companion object {
        private fun notifyNetworkStarted(listener: MediationStartedListener, adapter: NetworkAdapter) {
            // The listener receives the marketing name and version, not the canonical name used
            // for analytics and the marketplace check.
            val canonicalName = adapter.marketingName
            val version = adapter.marketingVersion
                    
            listener.onNetworkStarted(MediatedNetwork(canonicalName, version))
        }

        private fun notifyNetworkFailedToStart(
            listener: MediationStartedListener,
            network: String,
            reason: StartFailureReason
        ) {
            // The raw network string goes through renamedNetworks before the listener sees it, and
            // the version is null because no adapter is available here.
            val alias = renamedNetworks(network)            
            listener.onNetworkFailedToStart(
                MediatedNetwork(alias, null),
                reason.description
            )
        }
        
        private fun notifyAdapterFailedToStart(
            listener: MediationStartedListener,
            adapter: NetworkAdapter,
            version: String?,
            reason: StartFailureReason
        ) {
            listener.onNetworkFailedToStart(
                MediatedNetwork(adapter.marketingName, version),
                reason.description
            )
        }

        private fun notifyMediationStarted(fairBidListener: FairBidListener) {
            fairBidListener.mediationStarted()
        }

        private fun notifyMediationFailedToStart(fairBidListener: FairBidListener, errorMessage: String, errorCode: Int) {
            fairBidListener.mediationFailedToStart(errorMessage, errorCode)
        }
    }
}
