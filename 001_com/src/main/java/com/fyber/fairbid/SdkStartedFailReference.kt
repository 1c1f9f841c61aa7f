/*
 * Turns the reporter into an (Int, String) callback that forwards SDK start failures with their
 * code and message.
 */
package com.fyber.fairbid

internal class SdkStartedFailReference(
    private val reporter: MediationEventReporter
) : (Int, String?) -> Unit {
    override fun invoke(code: Int, message: String?) {
        reporter.sdkStartReporter.sendSdkStartFailEvent(code, message)
    }
}
