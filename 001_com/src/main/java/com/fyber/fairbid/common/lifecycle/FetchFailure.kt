/*
 * Why one network's fetch gave no ad: the failure type and the network's message.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure

/**
 * A plain class, so equality is identity: two failures with the same type and message are not
 * equal, and each constant below equals only itself.
 */
class FetchFailure(val errorType: RequestFailure, val message: String?) {

    override fun toString(): String = "FetchFailure{errorType=$errorType, message='$message'}"

    companion object {
        @JvmField
        val UNKNOWN = FetchFailure(RequestFailure.UNKNOWN, "Unknown error")
        @JvmField
        val NO_FILL = FetchFailure(RequestFailure.NO_FILL, "No fill")
        /**
         * The failure that FetchResult.Factory.timeout stamps with the clock.
         */
        @JvmField
        val TIMEOUT = FetchFailure(RequestFailure.TIMEOUT, "Timeout")
        @JvmField
        val SKIPPED_NO_ACTIVITY = FetchFailure(RequestFailure.SKIPPED_NO_ACTIVITY, "No activity")
        @JvmField
        val SKIPPED_TMN_CONSTRAINTS = FetchFailure(RequestFailure.SKIPPED_TMN_CONSTRAINTS, "Instance is currently shown")
        @JvmField
        val ADAPTER_NOT_STARTED = FetchFailure(RequestFailure.ADAPTER_NOT_STARTED, "Adapter not started")
        /**
         * Uses the CONFIGURATION_ERROR type, so code that reads only errorType sees it as a
         * configuration error; only the message marks it.
         */
        @JvmField
        val PRIVACY_NON_COMPLIANT = FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not compliant with the privacy settings")
    }
}
