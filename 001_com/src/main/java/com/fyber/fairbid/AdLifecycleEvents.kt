/*
 * Other names under which some listeners of the ad lifecycle stream know its events: a request
 * that started fetching, a show in progress and a show that could not be made.
 */
package com.fyber.fairbid

typealias FetchStartedEvent = AdFailedEvent

internal typealias AdShowSuccessLifecycleEvent = AdShowRequest

internal typealias PlacementShowEvent = AdShowRequest

internal typealias AdShowFailedLifecycleEvent = DisplayAdRequest
