/*
 * Configures and starts the Quago SDK for an activity. The calls run in order: build the settings
 * with the API key and log level, initialise, begin tracking with the tracking id, then tag the
 * session with sessionId.
 */
package com.fyber.fairbid

import android.app.Activity
import com.quago.mobile.sdk.Quago
import com.quago.mobile.sdk.QuagoSettings

internal object QuagoInitializer {

    fun initialize(
        activity: Activity,
        quagoApiKey: String?,
        quagoTrackingId: String?,
        sessionId: String,
        quagoDefaultAddressId: String?,
        isProductionState: Boolean
    ) {
        val settings = QuagoSettings.create(
            quagoApiKey,
            QuagoSettings.QuagoFlavor.PRODUCTION
        ).setLogLevel(
            if (isProductionState) {
                QuagoSettings.LogLevel.INFO
            } else {
                QuagoSettings.LogLevel.DISABLED
            }
        )

        // The default id is set only when it is neither null nor blank.
        if (!quagoDefaultAddressId.isNullOrBlank()) {
            settings.setDefaultAdditionId(quagoDefaultAddressId)
        }

        Quago.initialize(activity, settings)
        Quago.beginTracking(quagoTrackingId)
        Quago.setKeyValues("sessionId", sessionId)
    }
}
