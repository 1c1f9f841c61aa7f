/*
 * Immutable start options for the offer wall, holding an app ID and two flags; data class equality
 * covers all three.
 */
package com.fyber.fairbid.ads

import com.fyber.fairbid.StartOptions

public data class OfferWallStartOptions(val appId: String, val usesVc: Boolean, override val isAdvertisingIdDisabled: Boolean): StartOptions
