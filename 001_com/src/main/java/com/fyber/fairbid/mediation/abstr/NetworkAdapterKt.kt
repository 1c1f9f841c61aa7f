/*
 * Sets the JVM class name to NetworkAdapterKt, so Java callers reach the extension as a static
 * method there.
 */
@file:JvmName("NetworkAdapterKt")

package com.fyber.fairbid.mediation.abstr

/**
 * When test mode is on, the first value tells that test mode only applies to bidding,
 * otherwise it is `null`. The second value is the test mode flag itself.
 */
fun Boolean.getBiddingOnlyTestModeInfo(): Pair<String?, Boolean> {

    return if (this) {
        "Test mode only applies to bidding"
    } else {
        null
    } to this
}
