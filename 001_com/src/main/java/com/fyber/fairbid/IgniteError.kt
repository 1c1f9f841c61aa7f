/*
 * Why a one-DT id lookup failed. The Ignite callbacks, the Ignite log lines (IgniteErrorMessages)
 * and the OS check each report one of these; the failure analytics event carries its name. The
 * 3.68.1 code names it DtidResultCode and SdkError.
 */
package com.fyber.fairbid

enum class IgniteError(val message: String) {
    IGNITE_CONNECTION_FAILED("The connection to the Ignite service failed"),
    IGNITE_SERVICE_AUTH_FAILED("The Ignite service could not authenticate this app"),
    IGNITE_NOT_ON_THE_DEVICE("Ignite is not installed on this device"),
    ODT_NOT_SUPPORTED("The one-DT id is not supported on this device"),
    ODT_NOT_AVAILABLE("The one-DT id is not available"),
    DEVICE_OS_NOT_SUPPORTED("The one-DT id needs Android 6.0 or later"),
    UNKNOWN("Unknown error")
}

typealias DtidResultCode = IgniteError

typealias SdkError = IgniteError
