/*
 * Wraps a fixed map as an InterceptorReportSource whose params are that map, and nests a factory
 * that condenses GDPR handler state into PrivacyParams.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.Network

abstract class MapParams(
    @JvmField val map: Map<String, Any>
) : InterceptorReportSource {
    override fun getParams(): Map<String, Any> {
        return map
    }

    class PrivacyParamsFactory(
        private val privacyHandler: GdprPrivacyHandler
    ) {
        fun create(): PrivacyParams {
            val marketplaceConsent = privacyHandler.getConsentSource(Network.FYBERMARKETPLACE.vendorId).value
            // lgpdConsent stays null when the pref is missing or is not exactly "true" or "false",
            // since toBooleanStrictOrNull rejects any other text.
            val lgpdConsent =
                privacyHandler.privacyStore.lPgdPrefs.getString("lgpd_consent", null)?.toBooleanStrictOrNull()
            val tcfString = privacyHandler.privacyStore.iabPrefs.getString("IABTCF_TCString", null)
                .takeUnless { it == null }
            // An apiUsage other than API_NOT_USED counts as a USP string even when no
            // IABUSPrivacy_String is stored.
            val uspString: String? = if (privacyHandler.apiUsage != "API_NOT_USED") {
                privacyHandler.apiUsage
            } else {
                privacyHandler.privacyStore.iabPrefs.getString("IABUSPrivacy_String", null)
            }

            return PrivacyParams(
                marketplaceConsent,
                hasTcfString = tcfString != null,
                hasUspString = uspString != null,
                hasLgpdConsent = lgpdConsent
            )
        }
    }
}
