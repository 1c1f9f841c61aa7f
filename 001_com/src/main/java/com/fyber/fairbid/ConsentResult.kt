/*
 * The outcome of a TCF consent check: which rule decided it and whether the product may run.
 * A publisher's denial or stored TCF data without purpose 1 consent blocks; purpose 1 consent,
 * GDPR not applying, or no IABTCF_gdprApplies value at all allow.
 */
package com.fyber.fairbid

enum class ConsentResult(val allowed: Boolean, val ruleApplied: String) {
    PUBLISHER_DENIED(false, "consent denied by the publisher"),
    PURPOSE_ONE_CONSENTED(true, "GDPR applies and TCF purpose 1 is consented"),
    NO_PURPOSE_ONE(false, "GDPR applies and TCF purpose 1 is not consented"),
    GDPR_APPLIES_NOT_PRESENT(true, "IABTCF_gdprApplies is not present"),
    GDPR_DOES_NOT_APPLY(true, "GDPR does not apply")
}
