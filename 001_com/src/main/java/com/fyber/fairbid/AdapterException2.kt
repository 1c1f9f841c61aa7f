/*
 * A failure while serving an auction fill, with the fallback reason it reports; reason is the
 * message that goes into the analytics report.
 */
package com.fyber.fairbid

open class AdapterException2(
    message: String,
    val fallbackOnError: FallbackReason
) : Exception(message) {
    val reason: String = message
}
