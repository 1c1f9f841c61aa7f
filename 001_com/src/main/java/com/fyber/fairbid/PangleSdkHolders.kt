/*
 * The Pangle SDK entry points the Pangle adapter and its loaders hold on to: the initializer and
 * consent helper of the adapter, and the banner, interstitial and rewarded ad providers of the
 * loaders. The loaders reach the SDK's static API directly, so these hold no state.
 */
package com.fyber.fairbid

object PangleInitializer

object PangleConsentHelper

object PangleBannerProvider

object PangleInterstitialProvider

class PangleRewardedSdk private constructor() {
    companion object {
        val instance = PangleRewardedSdk()
    }
}
