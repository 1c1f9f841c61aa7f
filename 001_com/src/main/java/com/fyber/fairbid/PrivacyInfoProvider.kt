/*
 * Builds a fresh ConsentInfo on each call from the privacy handler. It takes the consent of the
 * Network.FYBERMARKETPLACE vendor and the LGPD consent, and records whether a TCF string and a US
 * privacy string are present.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.Network

class PrivacyInfoProvider(private val privacyHandler: PrivacyHandler) {
    val consentInfo: ConsentInfo get() = ConsentInfo(
        consent = privacyHandler
            .getConsentSourceForVendor(Network.FYBERMARKETPLACE.vendorId)
            .consent,
        tcfDefined = privacyHandler.privacyStore.defaultPreferences.getString(
            "IABTCF_TCString",
            null
        ) != null,
        uspDefined = privacyHandler.getUsPrivacyString() != null,
        lgpdConsent = privacyHandler.getLgpdConsent()
    )
}
