/*
 * The InMobi cached full-screen ads share the member-less cached-ad base, typed by the InMobi
 * interstitial.
 */
package com.fyber.fairbid

import com.inmobi.ads.InMobiInterstitial

typealias CachedAd2 = BaseCachedAd2<InMobiInterstitial>
