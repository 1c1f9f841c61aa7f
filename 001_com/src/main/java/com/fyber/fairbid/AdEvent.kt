/*
 * The base of the ad lifecycle events that PlacementEventDispatcher sends to its listeners (the
 * per-ad-type listener dispatchers, the on-screen tracker, the session tracker, ...): each names
 * the ad type and the placement it is about.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

abstract class AdEvent(val adType: Constants.AdType, val placementId: Int)
