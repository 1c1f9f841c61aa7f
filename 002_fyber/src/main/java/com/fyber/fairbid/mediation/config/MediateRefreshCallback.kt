/*
 * Applies a successful /mediate response to the running SDK and only logs failures. A response
 * with no keys is ignored. Otherwise the response updates the context store, and its placements
 * are parsed against the current SDK and network configurations. Exchange data, the report URL and
 * the ad transparency configuration are collected with the placements into one RefreshedConfig.
 * That object is then pushed to the mediation config, the placements handler, every pooled adapter
 * and the global SdkConfigProvider.
 */
package com.fyber.fairbid.mediation.config

import com.fyber.fairbid.SdkConfigProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.placements.ConfigParser
import com.fyber.fairbid.sdk.placements.Placement
import org.json.JSONException
import org.json.JSONObject

class MediateRefreshCallback(
    private val manager: MediationConfigLoader,
    private val forceUpdate: Boolean
) : MediateEndpointRequester.ResponseCallback {

    override fun onSuccess(response: JSONObject) {
        // length() counts keys, so an empty {} body leaves all configuration unchanged.
        if (response.length() <= 0) {
            Logger.debug("MediateEndpointHandler - Empty /mediate response from the backend, not refreshing the configurations")
            return
        }
            manager.contextStore.update(response)

            // Both are lateinit in MediationConfig, so this throws if init has not run yet.
            val sdkConfiguration = manager.mediationConfig.sdkConfiguration
            val networksConfiguration = manager.mediationConfig.networksConfiguration
            val placements = Placement.parsePlacements(
                response.optJSONArray("placements"),
                sdkConfiguration,
                networksConfiguration
            )
            val exchangeData = Utils.createMapFromJsonObject(response.optJSONObject("exchange_data"))

            // A missing or blank value becomes null, which refreshConfig then stores, clearing any
            // earlier URL.
            val reportActiveUserUrl = response.optString("report_active_user_url", "")
                .takeIf { it.isNotBlank() }

            // A JSONException from the constructor falls back to DEFAULT rather than aborting the
            // refresh.
            val adTransparencyConfiguration = try {
                AdTransparencyConfiguration(
                    response.optJSONObject("ad_transparency_configuration")
                )
            } catch (e: JSONException) {
                AdTransparencyConfiguration.DEFAULT
            }

            val parsedData = ConfigParser.RefreshedConfig(
                exchangeData,
                reportActiveUserUrl,
                placements,
                adTransparencyConfiguration
            )

            manager.mediationConfig.refreshConfig(parsedData)

            // forceUpdate is passed through unchanged.
            manager.placementsHandler.setPlacements(parsedData.placements, forceUpdate)
            val adapterPool: AdapterPool = manager.adapterPool
            for (adapter: NetworkAdapter in adapterPool.adapters.values) {
                adapter.adTransparencyConfiguration = parsedData.adTransparencyConfiguration
            }
            SdkConfigProvider.adTransparencyConfiguration = parsedData.adTransparencyConfiguration
    }

    override fun onFailure(response: JSONObject?) {
        Logger.error("mediate refresh failed.")
    }
}
