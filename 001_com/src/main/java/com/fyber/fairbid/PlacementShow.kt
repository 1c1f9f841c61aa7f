/*
 * The controller that shows a placement's fill and its fallbacks, under the name adapters and log
 * lines use for it.
 */
package com.fyber.fairbid

typealias PlacementShow = ShowFallbackController
