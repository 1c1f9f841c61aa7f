/*
 * BidMachine banner callbacks are translated into results on the banner adapter's adDisplay. A
 * load with a showable banner sends a DisplayResult wrapping the banner. Load failures, show
 * failures and expiry send error results produced by BidMachineErrorMapper. Impressions complete
 * the billable-impression future, and clicks are passed to the adapter's onClick. Every outcome
 * goes through displayEventStream, so the display result for a banner is decided when it loads.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError

internal class BidMachineBannerListener(private val bannerAdapter: BidMachineBannerAdapter) : BannerListener {

    override fun onAdLoaded(bannerView: BannerView) {
        Logger.debug("BidMachineBannerListener - onAdLoaded")
        val banner = bannerView

        bannerAdapter.apply {
            // A loaded banner can still be unusable. In that case a NOT_READY error with
            // RequestFailure.UNAVAILABLE is sent instead of the wrapper.
            if (banner.canShow()) {
                // The wrapper takes the adapter's bannerSize and screenUtils together with the
                // loaded view.
                val fmpAdWrapper = BidMachineBannerWrapper(banner, bannerSize, screenUtils)
                val displayResult = DisplayResult(fmpAdWrapper)
                adDisplay.displayEventStream.sendEvent(displayResult)
            } else {
                adDisplay.displayEventStream.sendEvent(
                        DisplayResult(
                                DisplayResult.Error(
                                        DisplayResult.ErrorType.NOT_READY,
                                        "banner.canShow() returned false",
                                        RequestFailure.UNAVAILABLE
                                )
                        )
                )
            }
        }
    }

    override fun onAdLoadFailed(bannerView: BannerView, bmError: BMError) {
        Logger.debug("BidMachineBannerListener - onAdLoadFailed")
        Logger.debug("BidMachineBannerAdapter - onLoadError() called")
        val displayResult = BidMachineErrorMapper.toDisplayResult(bmError)
        bannerAdapter.adDisplay.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdImpression(bannerView: BannerView) {
        Logger.debug("BidMachineBannerListener - onAdImpression")
        Logger.debug("BidMachineBannerAdapter - onBillableImpression() called")
        bannerAdapter.adDisplay.billableImpressionListener.set(true)
    }

    /**
     * A show failure is sent on the same display stream as a load failure, so subscribers cannot
     * tell the two apart.
     */
    override fun onAdShowFailed(bannerView: BannerView, bmError: BMError) {
        Logger.debug("BidMachineBannerListener - onAdShowFailed")
        Logger.debug("BidMachineBannerAdapter - onLoadError() called")
        val displayResult = BidMachineErrorMapper.toDisplayResult(bmError)
        bannerAdapter.adDisplay.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdClicked(bannerView: BannerView) {
        Logger.debug("BidMachineBannerListener - onAdClicked")
        bannerAdapter.onClick()
    }

    override fun onAdExpired(bannerView: BannerView) {
        Logger.debug("BidMachineBannerListener - onAdExpired")
        Logger.debug("BidMachineBannerAdapter - onLoadError() called")
        // Expiry has no error of its own, so BMError.Expired is supplied to reuse the same mapping
        // and reach the stream as a display error.
        val displayResult = BidMachineErrorMapper.toDisplayResult(BMError.Expired)
        bannerAdapter.adDisplay.displayEventStream.sendEvent(displayResult)
    }
}
