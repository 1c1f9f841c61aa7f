/*
 * Reports whether Google Play services is available, checking once per instance.
 */
package com.fyber.fairbid.internal.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlin.Lazy

class DeviceUtils(val context: Context) {
    /**
     * Kotlin's lazy computes this on first access and reuses the result afterwards.
     */
    val gmsAvailability: Lazy<Boolean> = lazy {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    fun isGmsDevice(): Boolean {
        return gmsAvailability.value
    }
}
