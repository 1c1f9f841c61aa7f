/*
 * Turns the outcomes of an offer wall request into show reports for the close callback's analytics
 * reporter, each with its start time and show options, and passes them on to the listener it
 * holds. Request errors map onto offer wall errors where a match exists and to an unknown error
 * otherwise. An available ad is shown only when both an intent and a foreground activity exist,
 * and an activity interceptor for this placement is installed first.
 */
package com.fyber.fairbid

import android.content.Intent
import com.fyber.ads.AdFormat
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.requesters.RequestCallback
import com.fyber.requesters.RequestError

internal class OfferWallRequestCallback(
    val offerWall: OfferWallCloseCallback,
    val placementId: String,
    val provider: OfferWallDependencies
) : RequestCallback {

    override fun onRequestError(error: RequestError) {
        val offerWallError = when (error) {
            RequestError.DEVICE_NOT_SUPPORTED -> OfferWallError.DEVICE_NOT_SUPPORTED
            RequestError.CONNECTION_ERROR -> OfferWallError.CONNECTION_ERROR
            RequestError.SDK_NOT_STARTED -> OfferWallError.SDK_NOT_STARTED
            RequestError.NULL_CONTEXT_REFERENCE -> OfferWallError.NULL_CONTEXT_REFERENCE
            RequestError.SECURITY_TOKEN_NOT_PROVIDED -> OfferWallError.SECURITY_TOKEN_NOT_PROVIDED
            else -> OfferWallError.UNKNOWN_ERROR
        }
        // No request id is known at this point, so an empty one is reported.
        offerWall.analyticsReporter.reportShowFailure(
            offerWall.startTime,
            offerWall.showOptions,
            placementId,
            "",
            offerWallError
        )
        offerWall.listenerRef.get().onShowError(placementId, offerWallError)
    }

    override fun onAdAvailable(intent: Intent?) {
        // Falls back to an empty request id when the intent or its extra is missing.
        val requestId = intent?.getStringExtra("EXTRA_REQUEST_ID") ?: ""
        val activity = provider.activityProvider.foregroundActivity

        if (activity != null && intent != null) {
            // Installed before the intent is started, so the interceptor is already registered
            // when the new activity comes up.
            provider.activityProvider.setInterceptor(
                OfferWallActivityInterceptor(placementId, offerWall, provider.activityProvider)
            )
            offerWall.analyticsReporter.reportShow(
                offerWall.startTime,
                offerWall.showOptions,
                placementId,
                requestId
            )
            offerWall.listenerRef.get().onShow(placementId)

            activity.startActivity(intent)
        } else {
            // Having no foreground activity to start from is reported as a null context; a missing
            // intent is reported as an unknown error.
            val error = if (activity == null) OfferWallError.NULL_CONTEXT_REFERENCE else OfferWallError.UNKNOWN_ERROR
            offerWall.analyticsReporter.reportShowFailure(
                offerWall.startTime,
                offerWall.showOptions,
                placementId,
                requestId,
                error
            )
            offerWall.listenerRef.get().onShowError(placementId, error)
        }
    }

    /**
     * Nothing is reported or forwarded when no ad is available.
     */
    override fun onAdNotAvailable(adFormat: AdFormat?) = Unit
}
