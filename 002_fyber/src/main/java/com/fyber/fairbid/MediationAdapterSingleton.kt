/*
 * Provides one process-wide adapter that forwards each of its calls to a delegate chosen once,
 * when the object is initialized. When the mock flag is set, that delegate is a mock responder;
 * otherwise it is an authenticator that posts to the main looper.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Handler
import android.os.Looper

internal object MediationAdapterSingleton : NetworkAdapter2 {

    /**
     * The implementation every call is forwarded to
     */
    val delegate: NetworkAdapter2 =
        if (AdapterFlags.useMockResponder) {
            MockOdtResponder(0)
        } else {
            IgniteAuthenticator(
                ExecutorProvider,
                Handler(Looper.getMainLooper()),
                IgniteManagerProvider,
                OdtLogger,
            )
        }

    override fun getId(): String = delegate.getId()

    override fun addListener(listener: EventSource.EventListener) =
        delegate.addListener(listener)

    override fun setListener(listener: AdLoadListener2) =
        delegate.setListener(listener)

    override fun initialize(context: Context) =
        delegate.initialize(context)
}
