/*
 * The fill of a placement is no longer usable (it was invalidated), so the placement has nothing
 * to show until it is requested again.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

class AdClosedEvent(adType: Constants.AdType, placementId: Int) : AdEvent(adType, placementId)

/**
 * The mediation manager sends this event under this name when it invalidates a fill.
 */
typealias FillInvalidatedEvent = AdClosedEvent
