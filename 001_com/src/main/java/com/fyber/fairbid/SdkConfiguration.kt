/*
 * A configuration section read by key: the SDK-wide part of the configuration (sdk_configuration)
 * and, as subclasses or instances of its own, the per-ad-type sections it holds (interstitial,
 * rewarded, banner, native). A section made from JSON holds every key of the object; arrays of
 * numbers are held as IntArray. The ad-type sections are what ad units fall back to for settings
 * they do not set; MREC uses the banner section. Callers name the ad-type sections in a few ways
 * (interstitialConfig()/interstitialParameters()/interstitial, ...).
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import org.json.JSONArray
import org.json.JSONObject

open class SdkConfiguration(json: JSONObject? = null) : ParameterStore() {

    init {
        json?.keys()?.forEach { key ->
            val value = json.opt(key)
            put(key, if (value is JSONArray) IntArray(value.length()) { value.optInt(it) } else value)
        }
    }

    fun interstitialConfig(): SdkConfiguration = section("interstitial")

    fun rewardedConfig(): SdkConfiguration = section("rewarded")

    fun bannerConfig(): SdkConfiguration = section("banner")

    fun nativeConfig(): SdkConfiguration = section("native")

    fun mrecConfig(): SdkConfiguration = bannerConfig()

    fun interstitialParameters(): SdkConfiguration = interstitialConfig()

    fun rewardedParameters(): SdkConfiguration = rewardedConfig()

    fun bannerParameters(): SdkConfiguration = bannerConfig()

    fun mrecParameters(): SdkConfiguration = mrecConfig()

    val interstitial: SdkConfiguration get() = interstitialConfig()
    val rewarded: SdkConfiguration get() = rewardedConfig()
    val banner: SdkConfiguration get() = bannerConfig()
    val native: SdkConfiguration get() = nativeConfig()

    /** The banner section, where the banner refresh options live. */
    val settings: SdkConfiguration get() = bannerConfig()

    fun getOptions(): SdkConfiguration = settings

    /** The section for the ad type; an unknown type uses the interstitial section. */
    fun adTypeConfig(adType: Constants.AdType): SdkConfiguration = when (adType) {
        Constants.AdType.INTERSTITIAL, Constants.AdType.UNKNOWN -> interstitialConfig()
        Constants.AdType.REWARDED -> rewardedConfig()
        Constants.AdType.BANNER -> bannerConfig()
        Constants.AdType.MREC -> mrecConfig()
        Constants.AdType.NATIVE -> nativeConfig()
    }

    /** The stored section, or an empty one when the configuration has none. */
    private fun section(key: String): SdkConfiguration = get<SdkConfiguration>(key) ?: SdkConfiguration()
}

typealias SdkConfigs = SdkConfiguration

typealias SdkConfiguration2 = SdkConfiguration

typealias SdkConfigurations = SdkConfiguration

/** The banner section of the SDK configuration. */
typealias BannerConfig = SdkConfiguration

typealias BannerConfiguration = SdkConfiguration

/** The native section of the SDK configuration. */
typealias NativeConfig = SdkConfiguration

/** The interstitial and rewarded sections of the SDK configuration. */
internal typealias AdTypeConfig = FullScreenAdConfig

internal typealias UserSessionsSetting = SessionConfig

/** The section of an SDK configuration for an ad type. */
object AdTypeConfigs {
    fun forAdType(sdkConfiguration: SdkConfiguration, adType: Constants.AdType): SdkConfiguration =
        sdkConfiguration.adTypeConfig(adType)
}
