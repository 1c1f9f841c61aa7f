/*
 * Holds the listeners the app registered for each ad type, plus a parallel listener per type that
 * is called directly on the SDK's thread (the Test Suite and the engine bridges use it), and the
 * native ad load listeners registered per placement.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class ListenerHandler {
    val interstitialListener = AtomicReference<InterstitialListener?>()
    val interstitialParallelListener = AtomicReference<InterstitialListener?>()
    val rewardedListener = AtomicReference<RewardedListener?>()
    val rewardedParallelListener = AtomicReference<RewardedListener?>()
    val bannerListener = AtomicReference<BannerListener?>()
    val bannerParallelListener = AtomicReference<BannerListener?>()
    val nativeAdListener = AtomicReference<NativeAdLoadListener?>()

    /**
     * The load listener passed with each native ad request, by placement id; removed once the
     * request is answered.
     */
    val placementListeners = ConcurrentHashMap<Int, NativeAdLoadListener>()
}
