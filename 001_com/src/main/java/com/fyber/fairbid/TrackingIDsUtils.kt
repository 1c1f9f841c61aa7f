/*
 * The tracking id sources of the FairBid and offer wall modules, under the names the analytics
 * event factory gives them.
 */
package com.fyber.fairbid

typealias FairBidTrackingIDsUtils = InstallIdProvider
typealias OfferWallTrackingIDsUtils = OfferWallTrackingIds
