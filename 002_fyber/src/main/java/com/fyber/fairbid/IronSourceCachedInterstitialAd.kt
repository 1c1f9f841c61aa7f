/*
 * Wraps one IronSource demand-only interstitial instance as a cached ad. If the instance is not
 * ready, show sends NOT_READY. Otherwise it registers itself in the listener's shownAds under the
 * instance id and starts the show. In both cases the same adDisplay is returned for the caller to
 * observe.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.ironsource.mediationsdk.IronSource

class IronSourceCachedInterstitialAd(
  val instance: String,
  val activityProvider: ActivityProvider,
  val interstitialListener: IronSourceInterstitialListener,
  val adDisplay: AdDisplay
) : CachedBannerAd2() {

  override fun show(): AdDisplay {
    Logger.debug("IronSourceCachedInterstitialAd - show() called")
    if (!IronSource.isISDemandOnlyInterstitialReady(instance)) {
      adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
    } else {
      // Register this ad so the listener can route callbacks for the instance
      interstitialListener.shownAds[instance] = this
      IronSource.showISDemandOnlyInterstitial(instance)
    }
    return adDisplay
  }

  /**
   * Queried live from IronSource on each read, not cached.
   */
  override val isAvailable: Boolean
    get() = IronSource.isISDemandOnlyInterstitialReady(instance)
}
