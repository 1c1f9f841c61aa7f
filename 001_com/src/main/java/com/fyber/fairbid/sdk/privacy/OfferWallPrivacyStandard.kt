/*
 * The privacy standards whose consent the offer wall takes: GDPR and CCPA.
 */
package com.fyber.fairbid.sdk.privacy

enum class OfferWallPrivacyStandard {
    GDPR,
    CCPA
}
