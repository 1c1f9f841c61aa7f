/*
 * Runs device authentication through a shared IgniteManager and reports the outcome to registered
 * listeners on a Handler. authenticate rejects old OS levels and obtains the process-wide manager
 * once. It reports success at once if an id already exists, and otherwise starts authentication.
 * The manager reports back through authListener. Listeners live in an immutable list that is
 * swapped atomically.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.os.Handler
import com.welsavel.ignite.authenticator.IgniteManager
import java.util.concurrent.atomic.AtomicReference

class IgniteAuthenticator(
    private val osUtils: OsUtils,
    private val handler: Handler,
    private val igniteManagerFactory: IgniteManagerFactory,
    private val logger: StringCallback
) : NetworkAdapter2 {

    private var igniteManager: IgniteManager? = null

    private val authListener = object : AuthEventSink {
        override fun onErrorMessage(msg: String) {
            logger.onValue(msg)
        }

        override fun onErrorCode(odtError: IgniteError) {
            logger.onValue("$odtError: ${odtError.description}")
            postListenerCallback { it.onAuthFailed(odtError) }
        }

        override fun onComplete() {
            postListenerCallback { it.onAuthDone(this@IgniteAuthenticator) }
        }
    }

    /**
     * Each change replaces the whole list, so readers always work on a consistent snapshot.
     */
    private val listeners: AtomicReference<List<AdLoadListener2>> = AtomicReference(listOf())

    /**
     * An empty string means there is no manager or no id yet, and the success checks test for
     * exactly this.
     */
    override fun getId(): String = igniteManager?.odt ?: ""

    override fun addListener(listener: AdLoadListener2) {
        // This is a compare-and-set retry loop: if another thread swapped the list after get, it
        // retries on the new snapshot. Adding the same listener twice keeps both entries.
        do { val current = listeners.get() } while (!listeners.compareAndSet(current, current + listener))
    }

    override fun removeListener(listener: AdLoadListener2) {
        // List minus removes only the first matching entry.
        do { val current = listeners.get() } while (!listeners.compareAndSet(current, current - listener))
    }

    override fun authenticate(context: Context) {
        // Below API 23 the call fails without ever creating a manager.
        if (osUtils.getSdkVersion() < Build.VERSION_CODES.M) {
            postListenerCallback { it.onAuthFailed(IgniteError.DEVICE_OS_NOT_SUPPORTED) }
            return
        }

        if (igniteManager == null) {
            // The IgniteManager is shared and created only once, guarded by the factory
            var manager = IgniteManagerFactory.instance
            if (manager == null) {
                // The instance is re-read under the lock, so two threads that both saw null still
                // create only one manager.
                synchronized(igniteManagerFactory) {
                    manager = IgniteManagerFactory.instance
                    if (manager == null) {
                        manager = IgniteManagerFactory.createIgniteManager(context, authListener)
                        IgniteManagerFactory.instance = manager
                    }
                }
            }
            igniteManager = manager
        }

        // If an id already exists, the listeners are told done right away and authenticate is not
        // called again.
        if (getId().isNotEmpty()) {
            postListenerCallback { it.onAuthDone(this) }
            return
        }

        igniteManager?.let {
            logger.onValue("(calling) mIgniteManager.authenticate()")
            it.authenticate()
        }
    }

    private fun postListenerCallback(invokeCallback: (AdLoadListener2) -> Unit) {
        // Callbacks are posted so that listeners run on the handler's thread rather than the
        // caller's thread or the SDK's thread.
        handler.post {
            notifyListeners(invokeCallback)
        }
    }

    private fun notifyListeners(invokeCallback: (AdLoadListener2) -> Unit) {
        val id = getId()

        if (id.isNotEmpty()) {
            logger.onValue("One DT ID is available: $id")
        }

        // Listeners added after this snapshot is taken do not receive this callback.
        listeners.get().forEach {
            invokeCallback(it)
        }
    }
}
