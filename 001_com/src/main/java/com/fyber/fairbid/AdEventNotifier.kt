/*
 * Tells the app's registered listeners that a load or show request for a placement cannot go
 * ahead. Every error text says FairBid did not start because TCF Purpose 1 consent is missing.
 * Each ad type has a main and a parallel listener, both read from listenerHandler. The main one is
 * posted to mainHandler, while the parallel one is called at once on the calling thread, so it can
 * fire before the main one. A listener slot that yields null is skipped.
 */
package com.fyber.fairbid

import android.os.Handler

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.internal.Constants

class AdEventNotifier(
    val listenerHandler: ListenerHandler,
    val mainHandler: Handler,
) {

    /**
     * nativeAdLoadListener is used only for NATIVE, where it is posted to the main thread on
     * top of the shared native listener; when it is null, only the shared listener hears of the
     * failure.
     */
    fun notifyLoadFailure(
        adType: Constants.AdType,
        placementId: String,
        nativeAdLoadListener: NativeAdLoadListener?
    ) {
        when (adType) {
            Constants.AdType.INTERSTITIAL -> {
                listenerHandler.interstitialListener.get()?.let { interstitialListener ->
                    mainHandler.post { interstitialListener.onUnavailable(placementId) }
                }
                listenerHandler.interstitialParallelListener.get()?.onUnavailable(placementId)
            }
            Constants.AdType.REWARDED -> {
                listenerHandler.rewardedListener.get()?.let { rewardedListener ->
                    mainHandler.post { rewardedListener.onUnavailable(placementId) }
                }
                listenerHandler.rewardedParallelListener.get()?.onUnavailable(placementId)
            }
            Constants.AdType.BANNER, Constants.AdType.MREC -> notifyBannerFailure(placementId)
            // One NativeAdError instance is built and handed to both listeners, so both receive
            // the same object.
            Constants.AdType.NATIVE -> NativeAdError(
                "FairBid not started! Consent for TCF Purpose 1 (store and/or access information on a device) is required. FairBid will not run for this app session - grant the consent and restart the app.",
                RequestFailure.INTERNAL
            ).let { error ->
                nativeAdLoadListener?.let { loadListener ->
                    mainHandler.post { loadListener.onFailedToLoad(placementId, error) }
                }
                listenerHandler.nativeAdListener.get()?.onFailedToLoad(placementId, error)
            }
            Constants.AdType.UNKNOWN -> {
                // no op
            }
        }
    }

    fun notifyShowFailure(adType: Constants.AdType, placementId: String) {
        when (adType) {
            // One impression-data object, created from the ad type's placement type, is shared by
            // the main and the parallel show-failure callbacks.
            Constants.AdType.INTERSTITIAL -> ImpressionDataImpl.create(adType.placementType).let {
                listenerHandler.interstitialListener.get()?.let { interstitialListener ->
                    mainHandler.post {
                        interstitialListener.onShowFailure(placementId, it)
                    }
                }
                listenerHandler.interstitialParallelListener.get()?.onShowFailure(placementId, it)
            }
            Constants.AdType.REWARDED -> ImpressionDataImpl.create(adType.placementType).let {
                listenerHandler.rewardedListener.get()?.let { rewardedListener ->
                    mainHandler.post {
                        rewardedListener.onShowFailure(placementId, it)
                    }
                }
                listenerHandler.rewardedParallelListener.get()?.onShowFailure(placementId, it)
            }
            Constants.AdType.BANNER, Constants.AdType.MREC -> notifyBannerFailure(placementId)
            // Native and unknown ads get no show-failure callback, while banners reuse the
            // load-failure path and so see the same onError for both cases.
            Constants.AdType.NATIVE,
            Constants.AdType.UNKNOWN -> {
                // no op
            }
        }
    }

    /**
     * Called for banners from both the load and the show path; instanceId is passed to onError as
     * given.
     */
    fun notifyBannerFailure(instanceId: String) {
        val consentIssueError = BannerError(
            "FairBid not started! Consent for TCF Purpose 1 (store and/or access information on a device) is required. FairBid will not run for this app session - grant the consent and restart the app.",
            RequestFailure.INTERNAL
        )
        listenerHandler.bannerListener.get()?.let { bannerListener ->
            mainHandler.post { bannerListener.onError(instanceId, consentIssueError) }
        }
        listenerHandler.bannerParallelListener.get()?.onError(instanceId, consentIssueError)
    }
}
