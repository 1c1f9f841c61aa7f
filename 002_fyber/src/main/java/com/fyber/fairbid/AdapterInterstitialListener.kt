/*
 * Turns Amazon DTB interstitial callbacks into the adapter's fetch result and display events. A
 * load settles adAdapter.fetchResult with a displayable ad built from the adapter's own fields, or
 * with a failure. Click, close and impression callbacks are forwarded to the adapter, while open
 * and left-application do nothing. All callbacks are final, so subclasses cannot change this
 * routing.
 */
package com.fyber.fairbid

import android.view.View
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

abstract class AdapterInterstitialListener<AdAdapter: AbstractDtbInterstitialAd2>(val adAdapter: AdAdapter) : DTBAdInterstitialListener {

    final override fun onAdLoaded(adView: View?) {
        Logger.debug("${adAdapter.networkName} - onLoad() triggered")
        val interstitial = adAdapter.interstitial
        // The load callback can arrive while the adapter holds no interstitial; in that case the
        // fetch is settled as an UNKNOWN failure instead of building an ad.
        if (interstitial != null) {
            adAdapter.fetchResult.set(DisplayableFetchResult(AmazonInterstitialAd2(
                    adAdapter.networkName,
                    adAdapter.slotId,
                    interstitial,
                    adAdapter.activityProvider,
                    adAdapter.adDisplay,
                    adAdapter.scheduler
            )))
        } else {
            adAdapter.fetchResult.set(DisplayableFetchResult(FetchFailure.UNKNOWN))
        }
    }

    final override fun onAdFailed(adView: View?) {
        Logger.debug("${adAdapter.networkName} - onLoadError() triggered")
        adAdapter.interstitial = null
        adAdapter.fetchResult.set(DisplayableFetchResult(FetchFailure.NO_FILL))
    }

    final override fun onAdClicked(adView: View?) {
        adAdapter.onClick()
    }

    final override fun onAdOpen(adView: View?) {
    }

    final override fun onAdClosed(adView: View?) {
        adAdapter.onClose()
    }

    final override fun onAdLeftApplication(adView: View?) = Unit
    final override fun onImpressionFired(adView: View?) {
        adAdapter.onImpression()
    }

}
