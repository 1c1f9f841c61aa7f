/*
 * What the Ogury ads are created with: the mediation name and SDK version handed to every
 * interstitial, rewarded and banner ad, built once on first use.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.ogury.ad.common.OguryMediation

object OguryApiWrapper {
    val mediation: Lazy<OguryMediation> = lazy { OguryMediation("FairBid", FairBid.SDK_VERSION) }
}
