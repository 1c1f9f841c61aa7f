/*
 * Answers per-vendor consent queries by checking whether the privacy handler's additional-consent
 * or GDPR vendor ID collections contain the given ID.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.FairBidInternal

object FairBidPrivacyUtils {
    @JvmStatic
    fun getAdditionalConsentStatus(vendorId: Int): Boolean =
        FairBidInternal.serviceLocator.privacyHandler.value.getAdditionalConsentVendors().contains(vendorId)

    @JvmStatic
    fun getGdprConsentStatus(vendorId: Int): Boolean =
        FairBidInternal.serviceLocator.privacyHandler.value.getVendorConsents().contains(vendorId)
}
