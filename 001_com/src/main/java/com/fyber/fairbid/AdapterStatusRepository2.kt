/*
 * What the Test Suite, the analytics reports and the popup read about the adapters' statuses: the
 * status of one network by name, the mediation analysis built from all of them, a future completed
 * once they are built, and a way to post them again.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture

internal interface AdapterStatusRepository2 {
    val mediationAnalysis: MediationAnalysisResult?

    val ready: SettableFuture<Void>

    fun forName(name: String): NetworkAdapterStatus?

    fun publishCurrentState()
}
