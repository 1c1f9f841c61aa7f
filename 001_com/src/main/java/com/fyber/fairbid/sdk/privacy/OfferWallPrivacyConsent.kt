/*
 * A consent an app gives the offer wall: GDPR (given or not) or CCPA (the IAB US privacy
 * string). Given before the offer wall starts, it is kept and applied at start, where
 * clearConsentOnInit makes the start clear the standard's stored consent instead.
 */
package com.fyber.fairbid.sdk.privacy

sealed class OfferWallPrivacyConsent(
    val privacyStandard: OfferWallPrivacyStandard,
    internal val clearConsentOnInit: Boolean
) {
    class GDPR @JvmOverloads constructor(val consentGiven: Boolean, clearConsentOnInit: Boolean = false) :
        OfferWallPrivacyConsent(OfferWallPrivacyStandard.GDPR, clearConsentOnInit)

    class CCPA(val privacyString: String) :
        OfferWallPrivacyConsent(OfferWallPrivacyStandard.CCPA, false)
}
