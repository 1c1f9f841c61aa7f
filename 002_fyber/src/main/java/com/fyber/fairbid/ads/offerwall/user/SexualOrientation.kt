package com.fyber.fairbid.ads.offerwall.user

/**
 * Sexual Orientation
 *
 */
enum class SexualOrientation {
    /**
     * Each constant must be a value in SexualOrientationMapping, or setting sexualOrientation
     * throws.
     */
    HETEROSEXUAL, HOMOSEXUAL, BISEXUAL, OTHER
}
