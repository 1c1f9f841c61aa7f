/*
 * Messages logged when the SDK cannot run on a device.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

object ErrorMessages {
    const val ERR_MSG_INSECURE =
        "FairBid not started! This device runs an Android version below API level " +
            "${Constants.MINIMUM_SUPPORTED_SDK_VERSION}, which does not support secure connections."
}
