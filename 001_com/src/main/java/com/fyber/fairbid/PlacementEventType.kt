/*
 * What happened to an offer wall placement, as reported to the Unity plugin: it was closed, could
 * not be shown, or a virtual currency request failed or succeeded.
 */
package com.fyber.fairbid

enum class PlacementEventType {
    CLOSE,
    SHOW,
    SHOW_ERROR,
    VCS_ERROR,
    VCS_SUCCESS
}
