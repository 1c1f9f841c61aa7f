/*
 * Converts an IronSourceError to a RequestFailure by its numeric errorCode alone. The listed codes
 * map to fixed failures; 510 and every unlisted code give UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.ironsource.mediationsdk.logger.IronSourceError

object IronSourceErrorMapper {

    @JvmStatic
    fun toRequestFailure(error: IronSourceError): RequestFailure =
        when (error.errorCode) {
            501,
            502,
            505,
            526,
            527 -> {
                RequestFailure.CONFIGURATION_ERROR
            }
            508 -> {
                RequestFailure.BAD_CREDENTIALS
            }
            509 -> {
                RequestFailure.NO_FILL
            }
            510 -> {
                RequestFailure.UNKNOWN
            }
            520 -> {
                RequestFailure.NETWORK_ERROR
            }
            else -> RequestFailure.UNKNOWN
        }
}
