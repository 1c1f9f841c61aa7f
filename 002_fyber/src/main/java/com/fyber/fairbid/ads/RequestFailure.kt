/*
 * Maps two skipped-request failures to readable messages; any other failure yields null.
 */
package com.fyber.fairbid.ads

fun RequestFailure.toErrorMessage(): String? = when (this) {
    RequestFailure.SKIPPED_NO_ACTIVITY -> "No activity"
    RequestFailure.SKIPPED_TMN_CONSTRAINTS -> "Instance is currently shown"

    else -> null
}
