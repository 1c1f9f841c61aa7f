/*
 * The names the mediation manager gives the ad lifecycle consumers it registers on the ad event
 * stream (interstitial, rewarded and banner), the banner request handler, the manager's fetch
 * function they retry through, and the fallback winner listener.
 */
package com.fyber.fairbid

internal typealias AutoRequestLifecycleListener = InterstitialListenerDispatcher
internal typealias PlacementLifecycleListener = RewardedAdapter
internal typealias BannerLifecycleListener = BannerEventHandler
internal typealias BannerRefreshHandler = BannerRequestHandler
typealias AutoRequestCallback = MediationFetchFunction
typealias PlacementRequestCallback = MediationFetchFunction
typealias BannerRequestCallback = MediationFetchFunction
typealias BannerFetcher = MediationFetchFunction
typealias FallbackWinnerListener = FallbackListener
