/*
 * The rows of a network's status in the Test Suite (AdSessionState): which check a row reports
 * (AdFormatType) and how it came out (AdStateType).
 */
package com.fyber.fairbid

enum class AdFormatType {
    configuration,
    sdk,
    credentials,
    activities,
    permissions,
    start
}

enum class AdStateType {
    ok,
    warning,
    failure
}
