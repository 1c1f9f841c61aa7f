/*
 * Prepends the placement's ad type and name, dash-separated, to each message.
 */
package com.fyber.fairbid

internal class AdLogMessageFormatter(private val network: PlacementRequest) : (String) -> String {
    override fun invoke(message: String) =
        "${network.placement.adType} - ${network.placement.name} - $message"
}
