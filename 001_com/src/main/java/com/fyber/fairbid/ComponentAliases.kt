/*
 * Names the service locator and its callers give to classes that stand in the tree under another
 * name: the crash handler the executors report to, the executor holder the event senders run on,
 * and the banner height calculator.
 */
package com.fyber.fairbid

internal typealias EventHub = CrashHandler
typealias ExecutorSchedulerAdapter = ExecutorHolder
typealias ScreenHelper = BannerHeightCalculator
typealias AdHeightCalculator = BannerHeightCalculator
typealias BannerHeightCropCalculator = BannerHeightCalculator
