/*
 * Prefixes each log message with the placement's type and placement name.
 */
package com.fyber.fairbid

internal class AuctionLogFormatter(private val placementData: PlacementMetadata) : (String) -> String {
    override fun invoke(message: String) =
        "${placementData.type} - ${placementData.placement.name} - $message"
}
