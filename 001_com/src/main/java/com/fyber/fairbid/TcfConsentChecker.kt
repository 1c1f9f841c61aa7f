/*
 * Decides whether a consent purpose is allowed by asking PrivacyHandler for a GDPR consent status.
 * It caches the latest result for each purpose and logs every decision together with the raw
 * IABTCF preference values. isBlocked reads only that cache, so it reports nothing until
 * checkConsent has run for the purpose.
 */
package com.fyber.fairbid

import java.util.concurrent.ConcurrentHashMap

class TcfConsentChecker(
    private val privacyHandler: PrivacyHandler,
) {

    companion object {
        private const val IAB_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val IAB_TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
    }

    private val logSink: (ConsentPurpose, ConsentResult, String) -> Unit = TcfEnforcementLogFunction()

    private val resultCache = ConcurrentHashMap<ConsentPurpose, ConsentResult>()

    /**
     * FAIRBID is judged by the publisher consent and OFFERWALL by the offer-wall consent; every
     * call overwrites that purpose's cached result.
     */
    fun checkConsent(product: ConsentPurpose): Boolean {
        val result = when (product) {
            ConsentPurpose.FAIRBID -> privacyHandler
                .getGdprConsentStatus(privacyHandler.publisherConsent.get().value)
            ConsentPurpose.OFFERWALL -> privacyHandler
                .getGdprConsentStatus(privacyHandler.offerWallPublisherConsent())
        }
        resultCache[product] = result
        val action = if (result.allowed) "ALLOWED" else "BLOCKED"
        val prefix = "[FairBid][TCF] $action (${result.ruleApplied}) "
        val prefs = privacyHandler.privacyStore
        // The read is wrapped in runCatching, so a failure is logged as "<absent>" instead of
        // breaking the check; a present value is shown with its type, for example "<1 (Integer)>".
        val gdprApplies = runCatching { prefs.defaultPreferences.all[IAB_TCF_GDPR_APPLIES] }
            .getOrNull()
            .let { raw ->
                if (raw == null) "<absent>"
                else "<$raw (${raw::class.java.simpleName})>"
            }
        val purposes = prefs.purposeConsents
            .let { raw -> if (raw == null) "<absent>" else "<$raw>" }
        val fullMessage = "$prefix$IAB_TCF_GDPR_APPLIES=$gdprApplies $IAB_TCF_PURPOSE_CONSENTS=$purposes"
        logSink(product, result, fullMessage)
        return result.allowed
    }

    fun isBlocked(product: ConsentPurpose): Boolean {
        // A purpose that has never been checked counts as not blocked.
        val cached = resultCache[product] ?: return false
        return !cached.allowed
    }
}
