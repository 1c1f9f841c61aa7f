/*
 * The names under which the reporters reach SenderUtils, the helper that hands an event to a
 * BlockingEventSender.
 */
package com.fyber.fairbid

internal typealias EventSendHelper = SenderUtils
internal typealias EventHelper = SenderUtils
internal typealias EventReporting = SenderUtils
internal typealias EventSendingUtils = SenderUtils
internal typealias EventSenderHelper = SenderUtils
internal typealias EventSubmitter = SenderUtils
internal typealias AnalyticsEvents = SenderUtils
internal typealias AnalyticsEventSubmitter = SenderUtils
internal typealias EventDispatchUtils = SenderUtils
internal typealias EventSendingHelper = SenderUtils
