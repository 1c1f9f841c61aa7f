/*
 * Keeps the SDK lifecycle state in one delegated property and offers setters that move it to
 * STARTING, STARTED or INTENTIONALLY_DISABLED, plus predicates that read it. canSDKBeStarted is a
 * separate precondition check on permissions and OS support and does not change the state.
 */
package com.fyber.fairbid.internal

import android.content.Context
import com.fyber.fairbid.ErrorMessages
import com.fyber.fairbid.OsUtils
import com.fyber.fairbid.SdkState
import com.fyber.fairbid.StateObservable

internal class FairBidState(
    private val osUtils: OsUtils,
    private val genericUtils: Utils
) {

    private val stateStore = StateObservable()

    /**
     * Every read and write of this property goes through stateStore's delegate operators, so the
     * StateObservable sees each state change made by the setters below.
     */
    private var currentState: SdkState by stateStore

    fun isFairBidSdkStartedOrStarting() =
        currentState in listOf(SdkState.STARTING, SdkState.STARTED)

    fun isFairBidSdkStarted() = currentState == SdkState.STARTED

    fun isFairBidDisabled() = currentState == SdkState.INTENTIONALLY_DISABLED

    fun disableSDK() {
        currentState = SdkState.INTENTIONALLY_DISABLED
    }

    fun hasNeverBeenStarted(): Boolean = currentState == SdkState.NOT_STARTED

    fun setFairBidStarting() {
        currentState = SdkState.STARTING
    }

    fun setFairBidStarted() {
        currentState = SdkState.STARTED
    }

    fun canSDKBeStarted(context: Context): Boolean {

        val hasTheNecessaryPermissions =
            genericUtils.packageHasPermissions(context, Constants.REQUIRED_PERMISSIONS.toList())
        // Missing permissions end the check at once, so the OS check below does not run or log.
        if (!hasTheNecessaryPermissions) {
            val message =
                "FairBid not started! You must add the following permissions to your AndroidManifest.xml <uses-permission android:name=\"android.permission.INTERNET\" /><uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />"
            Logger.error(message)
            return false
        }
        val hasTheNecessarySystem = osUtils.isOsSupported()
        // Unlike the permission check, an unsupported OS only logs here, and the combined result
        // below turns it into false.
        if (!hasTheNecessarySystem) {
            Logger.error(ErrorMessages.OS_NOT_SUPPORTED)
        }
        return hasTheNecessaryPermissions && hasTheNecessarySystem
    }
}
