/*
 * Pairs a nullable GDPR consent flag, where null is distinct from false, with the source of that
 * consent.
 */
package com.fyber.fairbid

data class GdprPrivacy(
    val consent: Boolean?,
    val source: ConsentSource
)
