/*
 * The placement request result class under the name the display code casts to.
 */
package com.fyber.fairbid

internal typealias PlacementRequestResultImpl = WaterfallRequestContext
