/*
 * An offer wall placement event for the Unity plugin: its type, the placement it concerns when
 * there is one, and the JSON payload delivered to the plugin (the placement id unless a subclass
 * says otherwise).
 */
package com.fyber.fairbid

import org.json.JSONObject

abstract class PlacementEvent(val type: PlacementEventType) {

    open val placementId: String? = null

    open fun toJson(): String = JSONObject().put("PlacementId", placementId).toString()
}
