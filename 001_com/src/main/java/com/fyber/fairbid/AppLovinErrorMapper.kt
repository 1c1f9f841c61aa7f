/*
 * Maps AppLovin load error codes to request failures: 204 and -300 are no fill, -500 and -1001 a
 * timeout, -1009 a network error, -400 a remote error, -6 a configuration error; any other code is
 * unknown.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure

internal object AppLovinErrorMapper {
    fun map(errorCode: Int): RequestFailure =
        when (errorCode) {
            204, -300 -> RequestFailure.NO_FILL
            -500, -1001 -> RequestFailure.TIMEOUT
            -1009 -> RequestFailure.NETWORK_ERROR
            -400 -> RequestFailure.REMOTE_ERROR
            -6 -> RequestFailure.CONFIGURATION_ERROR
            else -> RequestFailure.UNKNOWN
        }
}
