/*
 * Thrown when no programmatic adapter exists for a pmn id; it falls back with reason PMN.
 */
package com.fyber.fairbid

internal class PmnAdapterNotFoundException(pmnId: String) : AdapterException2(
    message = "The programmatic adapter for `$pmnId` could not be found",
    fallbackOnError = FallbackReason.PMN
)
