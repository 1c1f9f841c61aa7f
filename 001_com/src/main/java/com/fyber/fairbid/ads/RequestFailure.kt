/*
 * Gives a readable message for two request failures and null for all others.
 */
package com.fyber.fairbid.ads

fun RequestFailure.toErrorMessage(): String? = when(this) {
    RequestFailure.SKIPPED_NO_ACTIVITY -> "No activity"
    RequestFailure.SKIPPED_TMN_CONSTRAINTS -> "Instance is currently shown"
    else -> null
}
