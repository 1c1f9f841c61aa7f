/*
 * Passes the authenticator's current id to the listener it is invoked with.
 */
package com.fyber.fairbid

internal class IdForwardingFunction(private val source: IgniteAuthenticator) :
    (AdLoadListener2) -> Unit {
    override fun invoke(listener: AdLoadListener2) {
        listener.onId(source.id)
    }
}
