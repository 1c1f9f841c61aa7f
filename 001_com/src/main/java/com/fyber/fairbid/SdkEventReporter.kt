/*
 * Exposes a start tracker, event factory, blocking sender, clock and ANR reporter as an
 * OfferWallTracker, whose events the OfferWallEventReporter it extends builds; it declares no
 * behaviour of its own.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

internal class SdkEventReporter(
    val sdkStartReporter: SdkStartEventTracker,
    val eventFactory: AdEventFactory,
    val blockingEventSender: BlockingEventSender,
    val clockHelper: Utils.ClockHelper,
    val anrReporter: AnrReporter
) : OfferWallEventReporter(sdkStartReporter, eventFactory, blockingEventSender, clockHelper, anrReporter)
