/*
 * Holds the app ID and flags that OfferWall.start stores; usesVc means a non-empty token was
 * given.
 */
package com.fyber.fairbid.ads

import com.fyber.fairbid.z5

internal data class OfferWallStartOptions(
    override val appId: String,
    override val usesVc: Boolean,
    override val isAdvertisingIdDisabled: Boolean
) : z5
