/*
 * Defers showing a banner until an activity comes to the foreground.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Hands the request to the owner's controller once a foreground activity is available.
 */
internal class ForegroundMediationListener(
    private val owner: BannerRequestHandler,
    private val request: MediationRequest
) : ForegroundActivityListener {

    /**
     * Null activities are ignored and the listener stays registered; the first non-null activity
     * unregisters it before showing, so the banner is shown at most once per listener.
     */
    override fun onForegroundActivityChanged(
        activityProvider: ActivityProvider,
        newActivity: Activity?
    ) {
        if (newActivity == null) {
            return
        }
        // The owner's controller is assumed to be a BannerController; any other type fails the
        // cast.
        activityProvider.removeOnForegroundActivityChangedListener(this)
        (owner.controller as BannerController).showBanner(
            newActivity,
            request,
            owner.displayManager.value
        )
    }
}
