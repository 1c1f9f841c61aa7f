/*
 * Obtains an ODT string from an Ignite manager and reports it to registered listeners on the main
 * thread. initialize takes a manager shared through IgniteManagerFactory. It then notifies at once if
 * an ODT is already held, or otherwise asks the manager to authenticate. Below Android M it
 * reports DEVICE_OS_NOT_SUPPORTED instead. Every delivery is posted to a main-thread handler,
 * which reads the current listener list and ODT when it runs.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.utils.OSUtils
import com.welsavel.ignite.authenticator.IgniteManager
import java.util.concurrent.atomic.AtomicReference

internal class OdtRetriever : TransactionIdSource {

    private val osUtils = OSUtils(Constants.MINIMUM_SUPPORTED_SDK_VERSION)

    private val handler: Handler

    private val igniteManagerFactory: IgniteManagerFactory = IgniteManagerFactory

    private val logger: OdtLogger = OdtLogger
    private var igniteManager: IgniteManager? = null
    private val igniteAuthListener = OdtRetrieverLogger(this)

    /**
     * Each add or remove swaps in a new list, so a delivery loop that has already read the list is
     * unaffected by later changes.
     */
    private val listeners: AtomicReference<List<ListenerTarget>> = AtomicReference(listOf())

    init {
        val mainLooper = Looper.getMainLooper()
        this.handler = Handler(mainLooper)
    }

    override fun addListener(listener: OdtIdRequestListener) {
        // The listener must also be a ListenerTarget, or this cast throws ClassCastException.
        val wrappedListener = listener as ListenerTarget
        var current: List<ListenerTarget>
        do {
            current = listeners.get()
        } while (!listeners.compareAndSet(current, current + wrappedListener))
    }

    override fun removeListener(listener: OdtIdRequestListener) {
        val wrappedListener = listener as ListenerTarget
        var current: List<ListenerTarget>
        do {
            current = listeners.get()
        } while (!listeners.compareAndSet(current, current - wrappedListener))
    }

    /**
     * An empty string means no manager or no ODT yet; initialize treats emptiness as not ready.
     */
    override fun getOneDtid(): String = igniteManager?.getOdt() ?: ""

    override fun initialize(context: Context) {

        if (osUtils.getApiVersion() >= Build.VERSION_CODES.M) {
            if (igniteManager == null) {
                // Shared manager, created once under the factory's lock.
                var manager = IgniteManagerFactory.cachedManager
                // The cache is read once without the lock and again inside it. The shared manager
                // keeps the context and listener of whichever instance created it first.
                if (manager == null) {
                    synchronized(igniteManagerFactory) {
                        manager = IgniteManagerFactory.cachedManager
                        if (manager == null) {
                            manager = IgniteManagerFactory.createManager(context, igniteAuthListener)
                            IgniteManagerFactory.cachedManager = manager
                        }
                    }
                }
                igniteManager = manager
            }

            if (getOneDtid().isNotEmpty()) {
                // The ODT is already available: notify the listeners without authenticating again.
                notifyListeners()

                return
            }

            igniteManager?.let {
                igniteAuthListener.logDebug("(calling) mIgniteManager.authenticate()")
                it.authenticate()
            }
        } else {
            // Sent through the same main-thread path as success, so onOdtIdFailed arrives
            // asynchronously.
            notifyError(SdkError.DEVICE_OS_NOT_SUPPORTED)
        }
    }

    fun notifyListeners() {
        postToMainThread(this::deliverOdt)
    }

    fun notifyError(error: SdkError) {
        postToMainThread { deliverError(error, it) }
    }

    fun postToMainThread(method: (listener: ListenerTarget) -> Unit) {
        // The block runs later on the main looper, so the ODT and the listener list are read at
        // delivery time, not at post time.
        handler.post { forEachListener(method) }
    }

    private inline fun forEachListener(method: (listener: ListenerTarget) -> Unit) {
        // Read here only for the debug log; deliverOdt calls getName again for each listener.
        val odt = getOneDtid()

        if (odt.isNotEmpty()) {
            if (OdtLogger.debugEnabled) {
                Log.d("RealOdtRetriever", "One DT ID is available: $odt")
            }
        }

        val listeners = listeners.get()
        listeners.forEach {
            method(it)
        }
    }

    private fun deliverOdt(listener: ListenerTarget) {
        // Cast back to the request-listener type that every entry had when addListener received
        // it.
        val adapterListener = listener as OdtIdRequestListener
        adapterListener.onOdtIdReceived(getOneDtid())
    }

    private fun deliverError(error: SdkError, listener: ListenerTarget) {
        val adapterListener = listener as OdtIdRequestListener
        adapterListener.onOdtIdFailed(error)
    }
}
