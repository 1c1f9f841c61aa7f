/*
 * The tracking URLs an auction answer comes with, pinged on impression, click and completion. An
 * empty URL is not pinged.
 */
package com.fyber.fairbid

data class TrackingUrls(
    val impressionUrl: String,
    val clickUrl: String,
    val completionUrl: String
) {
    companion object {
        @JvmField
        val EMPTY = TrackingUrls("", "", "")

        @JvmField
        val NO_TRACKING = EMPTY
    }
}
