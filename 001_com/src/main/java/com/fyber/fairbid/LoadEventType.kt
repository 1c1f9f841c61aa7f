/*
 * The load stages of a programmatic instance's fill, as the test suite shows them: loading,
 * loaded, failed, timed out, or failed for an unknown reason.
 */
package com.fyber.fairbid

enum class LoadEventType {
    LOADING,
    LOAD_SUCCESS,
    LOAD_FAILURE,
    LOAD_TIMEOUT,
    UNKNOWN_ERROR
}
