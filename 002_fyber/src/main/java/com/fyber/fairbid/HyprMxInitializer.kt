package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.sdk.mediation.adapter.hyprmx.HyprmxAdapter
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX

import java.util.concurrent.atomic.AtomicBoolean

internal class HyprMxInitializer(
    private val hyprMX: HyprMX,
    private val context: Context,
    private val user: IUser,
    private val distributorId: String,
    private val isCoppaRestricted: Boolean,
    private val listener: HyprmxAdapter.InitListener
) {
    private val initialized: AtomicBoolean = AtomicBoolean(false)

    /**
     * consentStatus lives in the companion object, so every initializer shares one value, which
     * starts as UNKNOWN.
     */
    companion object {
        var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN
    }
}
