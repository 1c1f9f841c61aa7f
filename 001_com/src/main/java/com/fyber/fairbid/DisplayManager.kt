/*
 * What the display side offers the rest of the SDK: showing the ad held for a placement, and
 * starting a placement's next automatic request, at once or queued until the full-screen ad on
 * screen is gone. DisplayManager2 implements it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

interface DisplayManager {
    fun requestOrQueueMediation(request: MediationRequest, shouldQueue: Boolean)

    fun showAd(adType: Constants.AdType, placementId: Int, options: ShowOptions?)
}
