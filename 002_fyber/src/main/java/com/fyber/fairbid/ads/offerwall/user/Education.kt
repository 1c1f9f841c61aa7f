/*
 * Education levels that OfferWallUser.education converts to and from User values.
 */
package com.fyber.fairbid.ads.offerwall.user

/**
 * Educational level
 *
 */
enum class Education {
    HIGHSCHOOL, BACHELOR, MASTER, PHD, OTHER
}
