/*
 * A source of the one-DT id. initialize starts the lookup, the listeners hear when the id arrives
 * or the lookup fails, and getName gives the id, empty until one is known. OdtRetriever asks the
 * on-device Ignite service; PmnDelegateProvider forwards every call to the source it picked.
 */
package com.fyber.fairbid

import android.content.Context

internal interface TransactionIdSource {
    fun getName(): String
    fun addListener(listener: DtidResultListener)
    fun removeListener(listener: DtidResultListener)
    fun initialize(context: Context)
}
