/*
 * Routes consent-enforcement messages to a logger chosen by purpose and outcome. OFFERWALL
 * messages go to FyberLogger under a fixed tag, as a warning when denied and as debug otherwise.
 * All other purposes go to Logger, as an error when denied and as debug otherwise.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.utils.FyberLogger

/**
 * Implementing the function type lets an instance be passed wherever a three-argument lambda is
 * expected.
 */
class TcfEnforcementLogFunction : (ConsentPurpose, ConsentResult, String) -> Unit {

    override fun invoke(purpose: ConsentPurpose, consentResult: ConsentResult, message: String) {
        if (purpose == ConsentPurpose.OFFERWALL && !consentResult.allowed) {
            FyberLogger.w(TAG, message)
        } else if (purpose == ConsentPurpose.OFFERWALL) {
            FyberLogger.d(TAG, message)
        } else if (!consentResult.allowed) {
            Logger.error(message)
        } else {
            Logger.debug(message)
        }
    }

    private companion object {
        private const val TAG = "TcfEnforcementCoordinator"
    }
}
