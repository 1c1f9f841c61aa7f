/*
 * Routes a banner mediation request either to a fetch or to an immediate show. Requests from an ad
 * object go to fetcher. All others are shown in the foreground activity through the controller.
 * When no activity is in front, a ForegroundMediationListener holding this handler and the request
 * is added to the context reference's listeners.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest

internal class BannerRequestHandler(
    val fetcher: BannerFetcher,
    val activityProvider: ContextReference,
    val controller: BannerController2,
    val displayManager: Lazy<DisplayManager>,
) : AutoRequest {

    override fun handleRequest(mediationRequest: MediationRequest) {
        if (mediationRequest.isRequestFromAdObject) {
            fetcher(mediationRequest)
        } else {

            activityProvider.getForegroundActivity()?.let { activity ->
                (controller as BannerController).showBanner(activity, mediationRequest, displayManager.value)
            } ?: run {
                Logger.warn("The foreground activity was null. Waiting for a new resumed activity to show the banner.")
                activityProvider.addOnForegroundActivityChangedListener(ForegroundMediationListener(this@BannerRequestHandler, mediationRequest))
            }
        }
    }
}
