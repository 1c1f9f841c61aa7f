/*
 * The HyprMX cached ads share the member-less cached-ad base, typed by the HyprMX placement.
 */
package com.fyber.fairbid

import com.hyprmx.android.sdk.placement.Placement

typealias CachedInterstitialBase = BaseCachedAd2<Placement>
