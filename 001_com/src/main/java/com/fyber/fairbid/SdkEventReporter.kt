/*
 * Exposes a start tracker, event factory, blocking sender, clock and ANR reporter as an
 * OfferWallTracker; it declares no behaviour of its own.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

class SdkEventReporter(
    val sdkStartReporter: SdkStartEventTracker,
    val eventFactory: AdEventFactory,
    val blockingEventSender: BlockingEventSender,
    val clockHelper: Utils.ClockHelper,
    val anrReporter: AnrReporter
) : OfferWallTracker
