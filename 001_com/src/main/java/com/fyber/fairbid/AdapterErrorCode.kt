/*
 * Why an adapter failed to start; description is the text reported to the publisher's listener
 * and in analytics events.
 */
package com.fyber.fairbid

enum class AdapterErrorCode(val description: String) {
    UNKNOWN("Unknown error"),
    NOT_CONFIGURED("The adapter is missing its configuration"),
    SDK_NOT_FOUND("The network SDK was not found"),
    INTEGRATED_VERSION_BELOW_MINIMUM("The integrated network SDK version is below the minimum supported version"),
    INVALID_APS_META_DATA("The APS metadata is invalid"),
    USER_IS_A_CHILD("The network cannot serve ads to a user who is a child"),
    PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED("The network cannot satisfy the privacy requirements");

    /** The message an AdapterException carries when none is given. */
    val defaultMessage: String get() = description

    val message: String get() = description
}
