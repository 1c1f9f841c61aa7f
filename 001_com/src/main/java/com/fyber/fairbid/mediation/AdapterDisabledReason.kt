/*
 * Why an adapter cannot run on this app or device.
 */
package com.fyber.fairbid.mediation

enum class AdapterDisabledReason {
    SDK_NOT_INTEGRATED,
    MINIMUM_OS_REQUIREMENTS_NOT_MET,
    PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED
}
