package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import java.util.concurrent.atomic.AtomicReference

/**
 * Simple holder of a vc listener.
 */
class VirtualCurrencyListenerHolder(
    val vcsListener: AtomicReference<VirtualCurrencyListener>,
    val analyticsReporter: AnalyticsReporter,
    val startTimeMillis: Long
)
