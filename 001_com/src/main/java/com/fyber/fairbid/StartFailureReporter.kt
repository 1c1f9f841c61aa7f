/*
 * Reports a failed offer-wall start event (its status code and message) through the offer wall's
 * start event tracker, as SdkStartedFailReference does for FairBid.
 */
package com.fyber.fairbid

internal class StartFailureReporter(
    private val tracker: SdkStartEventTracker
) : (Int, String?) -> Unit {
    override fun invoke(code: Int, message: String?) {
        tracker.sendSdkStartFailEvent(code, message)
    }
}
