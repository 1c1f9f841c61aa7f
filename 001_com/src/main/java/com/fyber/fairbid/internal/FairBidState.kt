/*
 * Tracks the SDK lifecycle through a single delegated state value and answers start-related
 * questions from it. The setters move the state to STARTING, STARTED or INTENTIONALLY_DISABLED,
 * and the queries compare it against those values and NOT_STARTED. canSDKBeStarted is a separate
 * check that runs before start. It checks the required permissions first and OS support only if
 * they pass, and logs an error for whichever check fails.
 */
package com.fyber.fairbid.internal

import android.content.Context
import com.fyber.fairbid.CurrentStateProperty
import com.fyber.fairbid.ErrorMessages
import com.fyber.fairbid.InternalState
import com.fyber.fairbid.internal.utils.OSUtils

internal class FairBidState(
    private val osUtils: OSUtils,
    private val genericUtils: Utils
) {
    /**
     * Current lifecycle state of the SDK.
     */
    private var currentState: InternalState by CurrentStateProperty()

    fun setFairBidStarting() {
        currentState = InternalState.STARTING
    }

    fun setFairBidStarted() {
        currentState = InternalState.STARTED
    }

    /**
     * True in either STARTING or STARTED, and false in any other state, such as NOT_STARTED or
     * INTENTIONALLY_DISABLED.
     */
    fun isFairBidSdkStartedOrStarting(): Boolean = listOf(
        InternalState.STARTING,
        InternalState.STARTED
    ).contains(currentState)

    fun isFairBidSdkStarted(): Boolean = (currentState == InternalState.STARTED)

    fun isFairBidDisabled(): Boolean = (currentState == InternalState.INTENTIONALLY_DISABLED)

    fun disableSDK() {
        currentState = InternalState.INTENTIONALLY_DISABLED
    }

    fun hasNeverBeenStarted(): Boolean = currentState == InternalState.NOT_STARTED

    /**
     * This neither reads nor changes currentState, so a true result starts nothing.
     */
    fun canSDKBeStarted(context: Context): Boolean =
        context
            .let {
                val permissionsAreOK = genericUtils.packageHasPermissions(
                    it,
                    Constants.REQUIRED_PERMISSIONS.toList()
                )
                if (!permissionsAreOK) {
                    Logger.error(
                        "FairBid not started! You must add the following permissions to your AndroidManifest.xml <uses-permission android:name=\"android.permission.INTERNET\" /><uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />"
                    )
                }
                permissionsAreOK
            }
            .let { permissionsAreOK ->
                // The OS is only checked once the permissions are in place
                if (!permissionsAreOK) return@let false
                val osIsOK = osUtils.isSDKAPISupported().also { osSupported ->
                    if (!osSupported) {
                        Logger.error(ErrorMessages.ERR_MSG_INSECURE)
                    }
                }
                osIsOK
            }

}
