/*
 * A banner was moved to another position or container and shown again: it carries the request
 * and the last show of the placement, when there was one, so the show can be reported again.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

class AdPausedEvent internal constructor(
    placementId: Int,
    val adUnitId: Int,
    val requestId: String,
    internal val adShowRequest: AdShowRequest?
) : AdEvent(Constants.AdType.BANNER, placementId)
