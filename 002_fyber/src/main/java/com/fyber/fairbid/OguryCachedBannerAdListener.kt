/*
 * Receives Ogury banner callbacks for one cached banner and turns them into FairBid results. A
 * load completes the fetch future with the banner itself. A load error completes it with a
 * FetchFailure mapped from the Ogury error code. Clicks and impressions are forwarded to the
 * banner, and display and close callbacks are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdImpressionListener
import com.ogury.ed.OguryBannerAdListener

internal class OguryCachedBannerAdListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val oguryCachedBannerAd: CachedBannerAd
) : OguryBannerAdListener, OguryAdImpressionListener {

    override fun onAdLoaded() {
        fetchResult.set(DisplayableFetchResult(oguryCachedBannerAd))
    }

    override fun onAdDisplayed() {
        // Not needed
    }

    override fun onAdClicked() {
        oguryCachedBannerAd.onClick()
    }

    override fun onAdClosed() {
        // Not needed
    }

    override fun onAdError(oguryError: OguryError) {
        val errorCode = oguryError.errorCode
        // Codes 2001, 2008 and 2009 are handled here first, so the when below only ever sees other
        // codes.
        val isNoFill = errorCode == 2001 || errorCode == 2008 || errorCode == 2009
        if (isNoFill) {
            fetchResult.set(DisplayableFetchResult(
                FetchFailure(RequestFailure.NO_FILL, oguryError.message ?: "No fill")
            ))
        } else {
            // Maps Ogury error codes to request failures
            val requestFailure = when (oguryError.errorCode) {
                // For example, code 2003 becomes UNAVAILABLE and an unlisted code such as 42
                // becomes UNKNOWN. A null error message falls back to a fixed text.
                0 -> RequestFailure.NETWORK_ERROR
                2001, 2008, 2009 -> RequestFailure.NO_FILL
                2002, 2005, 2007 -> RequestFailure.INTERNAL
                2003 -> RequestFailure.UNAVAILABLE
                2004, 2006 -> RequestFailure.ADAPTER_NOT_STARTED
                else -> RequestFailure.UNKNOWN
            }
            fetchResult.set(DisplayableFetchResult(
                FetchFailure(requestFailure, oguryError.message ?: "Unknown error")
            ))
        }
        Logger.debug("OguryCachedInterstitialAd - onLoadError")
    }

    override fun onAdImpression() {
        // The billable impression is tied to this callback rather than to onAdDisplayed.
        oguryCachedBannerAd.markBillableImpression()
    }
}
