/*
 * Checks whether a vendor ID is among the consent provider's decoded GDPR vendor consents or its
 * additional vendor IDs.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.LazyHolder.deviceInfo

object FairBidPrivacyUtils {
    @JvmStatic
    fun getGdprConsentStatus(vendorId: Int): Boolean =
            deviceInfo.consentProvider.decodeVendorConsents().contains(vendorId)

    @JvmStatic
    fun getAdditionalConsentStatus(vendorId: Int): Boolean =
            deviceInfo.consentProvider.parseAddtlVendorIds().contains(vendorId)
}
