/*
 * Turns an optional JSON object into ad transparency settings: the metadata and screenshots
 * sub-objects are stored, then read back into typed configs.
 */
package com.fyber.fairbid.sdk.configs.adtransparency

import com.fyber.fairbid.ParameterStore
import com.fyber.fairbid.ScreenshotsConfig
import org.json.JSONObject

class AdTransparencyConfiguration(obj: JSONObject? = null): ParameterStore() {
    companion object {
        /**
         * A shared instance built without JSON, so nothing is put into the store before the
         * sub-configs are read.
         */
        val emptyConfiguration = AdTransparencyConfiguration()
    }

    val metadata: MetadataConfig
    val screenshots: ScreenshotsConfig

    init {
        obj?.let {
            put("metadata", it.optJSONObject("metadata"))
            put("screenshots", it.optJSONObject("screenshots"))
        }
        metadata = MetadataConfig(get("metadata"))
        screenshots = ScreenshotsConfig(get("screenshots"))
    }
}
