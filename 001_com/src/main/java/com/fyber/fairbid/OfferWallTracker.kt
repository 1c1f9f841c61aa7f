/*
 * The offer wall's analytics reporter: one event per SDK start, consent change, show request and
 * outcome, and virtual currency request and outcome. OfferWallEventReporter builds the events;
 * SdkEventReporter is the one the locator builds, and the offer wall callbacks read its event
 * factory, sender and clock as OfferWallAnalyticsReporter.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent

interface OfferWallTracker {
    fun onSdkStarted()
    fun reportPrivacyConsent(privacyConsent: OfferWallPrivacyConsent)
    fun reportShowRequested(showOptions: ShowOptions, appId: String?, forceRefresh: Boolean)
    fun reportShowSuccess(startTime: Long, showOptions: ShowOptions, appId: String?, requestUUID: String)
    fun reportShowFailure(
        startTime: Long, showOptions: ShowOptions, appId: String?, requestUUID: String, ofwError: OfferWallError
    )
    fun reportShowClosed(startTime: Long, showOptions: ShowOptions, appId: String?, requestUUID: String)
    fun reportVcsRequest(vcsRequestParams: VirtualCurrencyRequestOptions)
    fun reportVcsSuccess(startTime: Long, response: VirtualCurrencySuccessfulResponse)
    fun reportVcsFailure(startTime: Long, response: VirtualCurrencyErrorResponse)
}

internal typealias OfferWallAnalyticsReporter = SdkEventReporter
