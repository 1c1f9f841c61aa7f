/*
 * Delivers an ODT id response to TransactionIdManager's listeners as a Runnable, so the caller
 * chooses the thread it runs on.
 */
package com.fyber.fairbid

/**
 * Runnable that notifies every listener of the given [observable] of the given response
 * (or of an unknown failure when it is null), then stores the response as
 * [TransactionIdManager.odtResponse].
 */
internal class ObserverNotifier(
    val observable: TransactionIdManager,
    val error: OdtResponse?
) : Runnable {

    override fun run() {
        observable.listeners.get().forEach { listener ->
            when {
                error == null -> listener.onOdtIdFailed(SdkError.UNKNOWN)
                error.odtError != null -> listener.onOdtIdFailed(error.odtError)
                else -> listener.onOdtIdReceived(error.odtId)
            }
        }
        // The response is stored only after every listener has been called, so a listener reading
        // odtResponse during the loop still sees the earlier value.
        observable.odtResponse = error
    }

}
