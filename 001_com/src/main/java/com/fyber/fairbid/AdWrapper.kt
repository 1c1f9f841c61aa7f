/*
 * The ad lifecycle event as the ad-transparency event reporter receives it from the event stream.
 */
package com.fyber.fairbid

typealias AdWrapper = AdEvent
