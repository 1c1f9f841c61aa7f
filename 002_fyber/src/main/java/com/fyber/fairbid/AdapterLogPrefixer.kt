/*
 * Prefixes log messages with the placement's ad type and name, as "<adType> - <name> - <message>".
 */
package com.fyber.fairbid

internal class AdapterLogPrefixer(
    private val adapterInfo: PlacementRequest
) : (String) -> String {
    override fun invoke(message: String): String {
        val adType = adapterInfo.placement.adType
        val placementName = adapterInfo.placement.name
        return "$adType - $placementName - $message"
    }
}
