/*
 * Ethnic backgrounds that OfferWallUser.ethnicity converts to and from User values.
 */
package com.fyber.fairbid.ads.offerwall.user

/**
 * Ethnic background
 *
 */
enum class Ethnicity {
    ASIAN, BLACK, HISPANIC, WHITE, OTHER
}
