/*
 * Delegate for the placements map that clears the placements handler's derived network model
 * caches after every assignment, so they are rebuilt from the new map.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class PlacementsCacheProperty(
    private val placementsHandler: PlacementsHandler,
    initialValue: Map<String, Placement?>
) : ObservableProperty<Map<String, Placement?>>(initialValue) {

    /**
     * Runs on every assignment, even when the new map equals the old one.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Map<String, Placement?>,
        newValue: Map<String, Placement?>
    ) {
        placementsHandler.run {
            cachedNetworkModels = null
            networkModelsByName = null
        }
    }
}
