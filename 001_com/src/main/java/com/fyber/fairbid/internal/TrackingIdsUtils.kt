/*
 * The names the session components give the two tracking id providers: FairBid's install and
 * session ids, and the offer wall's.
 */
package com.fyber.fairbid.internal

typealias TrackingIdsUtils = com.fyber.fairbid.InstallIdProvider
typealias OfferWallTrackingIdUtils = com.fyber.fairbid.OfferWallTrackingIds
