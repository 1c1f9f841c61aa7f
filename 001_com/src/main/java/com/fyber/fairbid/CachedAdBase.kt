/*
 * Base of the cached ads that keep their loaded network ad themselves: each one shows it and tells
 * whether it is still available. Vungle's ads hold it in value; the Unity banner, Meta's
 * full-screen ads and the Mintegral rewarded video keep theirs in their own fields. It is the
 * holder the 3.54.0 Vungle ads extend, CachedAdHolder, under the names the 3.68.1 ads use.
 */
package com.fyber.fairbid

typealias CachedAdBase = CachedAdHolder<Any>

typealias VungleCachedAd = CachedAdBase

typealias MetaCachedAd = CachedAdBase

typealias CachedRewardedAd = CachedAdBase
