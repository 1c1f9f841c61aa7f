/*
 * Singleton TransactionIdSource that forwards every call to one delegate. The delegate is picked
 * once, at object initialization, from FeatureFlags.useTransactionIdManager: a
 * TransactionIdManager when the flag is set, otherwise an OdtRetriever.
 */
package com.fyber.fairbid

import android.content.Context

internal object PmnDelegateProvider : TransactionIdSource {
    val delegate: TransactionIdSource =
        if (FeatureFlags.useTransactionIdManager) TransactionIdManager() else OdtRetriever()

    override fun getOneDtid(): String = delegate.getOneDtid()
    override fun addListener(listener: DtidResultListener) = delegate.addListener(listener)
    override fun removeListener(listener: DtidResultListener) = delegate.removeListener(listener)
    override fun initialize(context: Context) = delegate.initialize(context)
}
