/*
 * Applies a mediate response to the SDK. It caches the response, parses placements, refreshes the
 * mediation config, hands the placements to the placements handler, and pushes the ad transparency
 * configuration to every network adapter and the global holder before reporting the refresh. An
 * empty response changes nothing and is reported as a refresh that kept the cached configuration.
 * onFailure only logs and reports nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.placements.Placement
import org.json.JSONException
import org.json.JSONObject

class MediateEndpointHandler(
    private val sdkInitializer: SdkInitializer,
    private val forceRefresh: Boolean
) : MediateResponseCallback {
    override fun onSuccess(optResponse: JSONObject) {
        // length counts top-level keys, so {} takes the failure branch.
        if (optResponse.length() > 0) {
            sdkInitializer.mediationCacheStore.storeConfig(optResponse)
            val sdkConfiguration = sdkInitializer.mediationConfig.sdkConfiguration
            val networksConfig = sdkInitializer.mediationConfig!!.networksConfiguration
            val placementsArray = optResponse.optJSONArray("placements")
            val placements = Placement.parsePlacements(
                    placementsArray,
                    sdkConfiguration,
                    networksConfig
            )

            val exchangeData = Utils.createMapFromJsonObject(optResponse.optJSONObject("exchange_data"))
            val reportActiveUserUrl =
                optResponse.optString("report_active_user_url", "").let {
                    // A missing or blank URL is stored as null.
                    if (it.isBlank()) null else it
                }
            val adTransparencyConfigurationJson =
                optResponse.optJSONObject("ad_transparency_configuration")

            // A malformed transparency object falls back to the empty configuration instead of
            // aborting the refresh.
            val adTransparencyConfiguration = try {
                AdTransparencyConfiguration(adTransparencyConfigurationJson)
            } catch (e: JSONException) {
                AdTransparencyConfiguration.emptyConfiguration
            }

            sdkInitializer.mediationConfig.refreshConfig(
                config = RefreshedConfig(
                    exchangeData = exchangeData,
                    reportActiveUserUrl = reportActiveUserUrl,
                    placements = placements,
                    adTransparencyConfiguration = adTransparencyConfiguration
                )
            )
            // forceRefresh is passed unchanged to both the placements handler and the refresh
            // report.
            sdkInitializer.placementsHandler!!.setPlacements(placements, forceRefresh)

            sdkInitializer.adapterPool!!.apply {
                // Iterates the adapters while holding the pool's lock, so code synchronizing on
                // the same pool cannot change the map mid-loop.
                synchronized(this) {
                    adapters.values.forEach { adapter ->
                        (adapter as NetworkAdapter).adTransparencyConfiguration = adTransparencyConfiguration
                    }
                }
            }

            val previousConfiguration = AdTransparencyHolder.configuration
            // Set after the adapters, so the global holder and every adapter end up with the same
            // configuration.
            AdTransparencyHolder.configuration = adTransparencyConfiguration

            // Success is reported only after the cache, config, placements, adapters and holder
            // are all updated.
            SdkInitializer.reportConfigRefreshed(sdkInitializer, cached = false, forceRefresh)
        } else {
            Logger.debug("MediateEndpointHandler - Empty /mediate response from the backend, not refreshing the configurations")
            SdkInitializer.reportConfigRefreshed(sdkInitializer, cached = true, forceRefresh)
        }
    }

    override fun onFailure(optResponse: JSONObject?) {
        Logger.error("mediate refresh failed.")
    }
}
