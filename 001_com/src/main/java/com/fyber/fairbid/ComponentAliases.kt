/*
 * Names the service locator and its callers give to classes that stand in the tree under another
 * name: the crash handler the executors report to, the executor holder the event senders run on,
 * the banner height calculator, the session components the crash event factory is built from, the
 * offer wall parameters builder, the values of the configuration's exchange data, and the
 * configuration sections read by key (the one-DT id switches, the offer wall configuration).
 */
package com.fyber.fairbid

internal typealias EventHub = CrashHandler
typealias ExecutorSchedulerAdapter = ExecutorHolder
internal typealias ScreenHelper = BannerHeightCalculator
internal typealias AdHeightCalculator = BannerHeightCalculator
internal typealias BannerHeightCropCalculator = BannerHeightCalculator
internal typealias CrashEventFactoryProvider = SessionComponentsDelegate
internal typealias OfferWallParamsProvider = OfferWallParamsBuilder
typealias ExchangeData = Any
