/*
 * The advertising id of the device and whether the user limited ad tracking.
 */
package com.fyber.fairbid

data class AdvertisingIdInfo(
    val advertisingId: String?,
    val limitAdTracking: Boolean
)
