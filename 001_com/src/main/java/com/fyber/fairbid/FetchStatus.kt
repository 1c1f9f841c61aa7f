/*
 * The status of one network instance's fetch as the test suite shows it: requested, filled, not
 * filled, timed out, skipped, capped, failed in its adapter, or asked for an ad type it does not
 * support.
 */
package com.fyber.fairbid

enum class FetchStatus {
    REQUESTING,
    FILL,
    NO_FILL,
    TIMEOUT,
    SKIPPED,
    CAPPED,
    ADAPTER_ERROR,
    UNSUPPORTED_AD_TYPE
}
