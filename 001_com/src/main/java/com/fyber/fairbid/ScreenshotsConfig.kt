/*
 * The "screenshots" section of the ad transparency configuration: the image format of click and
 * of impression captures, the compression quality, and per network and ad type whether clicks and
 * impressions are captured, after what delay and at what size (the shortest edge in pixels; 0
 * keeps the captured size). The entries under "ad_formats" ("interstitial", "rewarded", "banner")
 * are the defaults; an entry under "networks", keyed by the network's canonical name and then by
 * ad format, overrides them key by key. Without a section nothing is captured.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import org.json.JSONObject

class ScreenshotsConfig(private val json: JSONObject? = null) {
    val clickFormat: ScreenshotFormat = ScreenshotFormat.forName(json?.optString("click_format"))
    val impressionFormat: ScreenshotFormat = ScreenshotFormat.forName(json?.optString("impression_format"))
    val quality: Int = json?.optInt("quality", 80) ?: 80

    fun settingsFor(network: Network, adType: Constants.AdType): Settings {
        val format = adType.name.lowercase()
        return Settings(
            json?.optJSONObject("networks")?.optJSONObject(network.canonicalName)?.optJSONObject(format),
            json?.optJSONObject("ad_formats")?.optJSONObject(format)
        )
    }

    fun getConfig(network: Network, adType: Constants.AdType): Settings = settingsFor(network, adType)

    /**
     * One network's and ad type's capture settings; a key the network entry lacks is read from the
     * ad format defaults.
     */
    class Settings(private val entry: JSONObject?, private val defaults: JSONObject?) {
        private fun opt(key: String): Any? = entry?.opt(key) ?: defaults?.opt(key)

        val enabled: Boolean = opt("click_enabled") as? Boolean ?: false
        val impressionEnabled: Boolean = opt("impression_enabled") as? Boolean ?: false
        val sampleCount: Int = (opt("max_dimension") as? Number)?.toInt() ?: 0
        val clickDelayMs: Long = (opt("click_delay_ms") as? Number)?.toLong() ?: 0L
        val impressionDelayMs: Long = (opt("impression_delay_ms") as? Number)?.toLong() ?: 0L
    }
}
