/*
 * Reports whether Google Play services are usable on this device.
 */
package com.fyber.fairbid.internal.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class DeviceUtils(
    val context: Context
) {

    /**
     * The check runs on the first read of isGmsDevice and is cached. Any status other than SUCCESS
     * counts as unavailable.
     */
    private val gmsAvailableLazy = lazy {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    val isGmsDevice: Boolean
        get() = gmsAvailableLazy.value

}
