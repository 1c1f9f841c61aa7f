/*
 * Where the one-DT id comes from: started with the app context, it reports the id (or why there is
 * none) to its listeners, and keeps the id it got.
 */
package com.fyber.fairbid

import android.content.Context

internal interface TransactionIdSource {
    /**
     * The id obtained so far; empty while there is none.
     */
    fun getOneDtid(): String

    fun addListener(listener: DtidResultListener)

    fun removeListener(listener: DtidResultListener)

    fun initialize(context: Context)
}

/**
 * The names the id sources and their callers give the same types: the source, the listener of a
 * request, the response of the debug source and the failure reasons.
 */
internal typealias OdtRetriever2 = TransactionIdSource
typealias OdtResponse = DtidResult
