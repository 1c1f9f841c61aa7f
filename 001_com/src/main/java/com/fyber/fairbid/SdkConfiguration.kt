/*
 * The SDK-wide part of the configuration (sdk_configuration): user sessions, events, start timeout,
 * one DT id, and one settings store per ad type. The ad-type stores are what ad units fall back to
 * for settings they do not set; MREC uses the banner store. Callers name the ad-type stores in a
 * few ways (interstitialConfig()/interstitialParameters()/interstitial, ...).
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

class SdkConfiguration : ParameterStore() {

    fun interstitialConfig(): ParameterStore = adTypeStore("interstitial")

    fun rewardedConfig(): ParameterStore = adTypeStore("rewarded")

    fun bannerConfig(): ParameterStore = adTypeStore("banner")

    fun nativeConfig(): ParameterStore = adTypeStore("native")

    fun mrecConfig(): ParameterStore = bannerConfig()

    fun interstitialParameters(): ParameterStore = interstitialConfig()

    fun rewardedParameters(): ParameterStore = rewardedConfig()

    fun bannerParameters(): ParameterStore = bannerConfig()

    fun mrecParameters(): ParameterStore = mrecConfig()

    val interstitial: ParameterStore get() = interstitialConfig()
    val rewarded: ParameterStore get() = rewardedConfig()
    val banner: ParameterStore get() = bannerConfig()
    val native: ParameterStore get() = nativeConfig()

    /** The banner settings, where the banner refresh options live. */
    val settings: ParameterStore get() = bannerConfig()

    fun getOptions(): ParameterStore = settings

    /** The settings store for the ad type; an unknown type uses the interstitial settings. */
    fun adTypeConfig(adType: Constants.AdType): ParameterStore = when (adType) {
        Constants.AdType.INTERSTITIAL, Constants.AdType.UNKNOWN -> interstitialConfig()
        Constants.AdType.REWARDED -> rewardedConfig()
        Constants.AdType.BANNER -> bannerConfig()
        Constants.AdType.MREC -> mrecConfig()
        Constants.AdType.NATIVE -> nativeConfig()
    }

    /** The stored settings of the ad type, or empty settings when the configuration has none. */
    private fun adTypeStore(key: String): ParameterStore = get<ParameterStore>(key) ?: object : ParameterStore() {}
}

typealias SdkConfigs = SdkConfiguration

typealias SdkConfiguration2 = SdkConfiguration

/** The settings store of an ad type in an SDK configuration. */
object AdTypeConfigs {
    fun forAdType(sdkConfiguration: SdkConfiguration, adType: Constants.AdType): ParameterStore =
        sdkConfiguration.adTypeConfig(adType)
}
