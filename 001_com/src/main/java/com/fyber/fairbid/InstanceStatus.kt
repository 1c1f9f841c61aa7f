/*
 * The state of a network instance as the Test Suite shows it: its programmatic load states, then
 * its waterfall request states. The declaration order is read by ordinal to pick the status icon.
 */
package com.fyber.fairbid

enum class InstanceStatus {
    IDLE,
    LOADING,
    LOAD_SUCCESS,
    LOAD_FAILURE,
    LOAD_TIMEOUT,
    NOT_REQUESTED,
    REQUESTING,
    FILL,
    NO_FILL,
    TIMEOUT,
    CAPPED,
    ADAPTER_ERROR,
    SKIPPED,
    UNSUPPORTED_AD_TYPE,
    UNKNOWN_ERROR
}
