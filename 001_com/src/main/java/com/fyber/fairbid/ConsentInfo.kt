/*
 * The consent section of an analytics event: the GDPR consent of the exchange, whether a TCF
 * string and a US privacy string are set, and the LGPD consent.
 */
package com.fyber.fairbid

data class ConsentInfo(
    val consent: Boolean?,
    val tcfDefined: Boolean,
    val uspDefined: Boolean,
    val lgpdConsent: Boolean?
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "gdpr_consent" to consent,
        "tcf_defined" to tcfDefined,
        "usp_defined" to uspDefined,
        "lgpd_consent" to lgpdConsent
    )
}
