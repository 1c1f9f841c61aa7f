/*
 * The data of the analytics events sent when the publisher changes a privacy setting: the new GDPR
 * consent, LGPD consent or IAB US privacy string.
 */
package com.fyber.fairbid

class GdprConsentData(consent: Boolean) : Map<String, Any?> by mapOf("gdpr_consent" to consent)

class LgpdConsentData(consent: Boolean) : Map<String, Any?> by mapOf("lgpd_consent" to consent)

class CcpaStringData(usPrivacyString: String?) : Map<String, Any?> by mapOf("us_privacy" to usPrivacyString)
