/*
 * Stand-in for the HyprMX SDK's HyprMX entry point (ad SDK); only the members this project calls. It is a Kotlin
 * object because the callers use it as a value. initialize reports success on the main thread. The consent status
 * and age restriction it is given are kept, and read back by givenConsentStatus and isAgeRestricted (the host's checks).
 */
package com.hyprmx.android.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.placement.Placement

object HyprMX {
    private val placements = HashMap<String, Placement>()
    private var ageRestrictedUser = false
    private var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN

    fun initialize(context: Context, distributorId: String, listener: HyprMXIf.HyprMXInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitialized(InitResult(true)) }
    }

    fun setAgeRestrictedUser(ageRestricted: Boolean) {
        ageRestrictedUser = ageRestricted
    }

    fun setConsentStatus(status: ConsentStatus) {
        consentStatus = status
    }

    fun givenConsentStatus() = consentStatus

    fun isAgeRestricted() = ageRestrictedUser

    @Synchronized
    fun getPlacement(placementName: String): Placement =
        placements.getOrPut(placementName) { Placement(placementName) }
}
