/*
 * Genders that OfferWallUser.gender converts to and from User values.
 */
package com.fyber.fairbid.ads.offerwall.user

/**
 * Gender
 *
 */
enum class Gender {
    MALE, FEMALE, OTHER
}
