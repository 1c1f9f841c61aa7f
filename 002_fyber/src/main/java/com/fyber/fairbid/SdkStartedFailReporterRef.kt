package com.fyber.fairbid

/**
 * Reference to the reporter's reportEventSdkStartedFail as a function.
 */
internal class SdkStartedFailReporterRef(
    private val reporter: SdkStartEventReporter
) : Function2<Int, String, Unit> {
    /**
     * Forwards both arguments, in the same order, to `reportEventSdkStartedFail`.
     */
    override fun invoke(p1: Int, p2: String) = reporter.reportEventSdkStartedFail(p1, p2)
}
