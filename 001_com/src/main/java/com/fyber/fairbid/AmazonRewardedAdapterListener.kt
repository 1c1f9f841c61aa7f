/*
 * The Amazon interstitial callbacks of an AmazonRewardedAdapter: handled as
 * AmazonInterstitialAdListener maps them, and a completed video grants the reward before the
 * adapter's close settles it.
 */
package com.fyber.fairbid

import android.view.View

internal class AmazonRewardedAdapterListener(adAdapter: AmazonRewardedAdapter) :
    AmazonInterstitialAdListener(adAdapter) {

    override fun onVideoCompleted(view: View?) {
        adAdapter.adDisplay.rewardListener.set(true)
    }
}
