/*
 * Relationship statuses that OfferWallUser.maritalStatus converts to and from User values.
 */
package com.fyber.fairbid.ads.offerwall.user

/**
 * Relationship Status
 *
 */
enum class MaritalStatus {
    SINGLE, MARRIED, DIVORCED, ENGAGED, RELATIONSHIP
}
