/*
 * The ironSource cached ads share the member-less cached-ad base, typed by the instance id.
 */
package com.fyber.fairbid

typealias CachedInterstitialAdBase = BaseCachedAd2<String>
