/*
 * Turns an AdMob query-info generation result into a ProgrammaticSessionInfo for a caller that is
 * blocked on the latch.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.sdk.mediation.adapter.google.admob.AdMobAdapter
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class AdMobQueryInfoCallback(
    private val resultRef: Ref.ObjectRef<ProgrammaticSessionInfo?>,
    private val adapter: AdMobAdapter,
    private val latch: CountDownLatch
) : QueryInfoGenerationCallback() {
    override fun onSuccess(queryInfo: QueryInfo) {
        // The result is stored before countDown, so a thread returning from await sees it.
        resultRef.element = ProgrammaticSessionInfo(
            adapter.canonicalName,
            adapter.appId,
            queryInfo.query,
        )
        latch.countDown()
    }

    override fun onFailure(errorMessage: String) {
        // Failure leaves resultRef untouched but still releases the latch, so the waiter is never
        // left blocked.
        latch.countDown()
    }
}
