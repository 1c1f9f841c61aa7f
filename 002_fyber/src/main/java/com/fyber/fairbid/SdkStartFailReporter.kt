/*
 * Adapts an error code and message into a call on the reporter's sdkStartReporter.
 */
package com.fyber.fairbid

internal class SdkStartFailReporter(
    private val reporter: WaterfallAnalyticsReporter
) : Function2<Int, String, Unit> {

    override fun invoke(error: Int, message: String) {
        reporter.sdkStartReporter.a(error, message)
    }
}
