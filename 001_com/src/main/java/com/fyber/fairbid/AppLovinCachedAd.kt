/*
 * The AppLovin cached ads share the member-less cached-ad base, typed by the AppLovin ad.
 */
package com.fyber.fairbid

import com.applovin.sdk.AppLovinAd

typealias AppLovinCachedAd = BaseCachedAd2<AppLovinAd>
