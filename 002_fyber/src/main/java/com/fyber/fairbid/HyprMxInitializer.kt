package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.internal.user.IUser
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX

import java.util.concurrent.atomic.AtomicBoolean

internal class HyprMxInitializer(
    val hyprMX: HyprMX,
    val context: Context,
    val user: IUser,
    val distributorId: String,
    val isAdvertisingIdDisabled: Boolean,
    val hyprMxListener: HyprmxInitListener
) {
    val testMode: AtomicBoolean = AtomicBoolean(false)

    /**
     * CONSENT_STATUS lives in the companion object, so every initializer shares one value, which
     * starts as UNKNOWN.
     */
    companion object {
        var CONSENT_STATUS = ConsentStatus.CONSENT_STATUS_UNKNOWN
    }
}
