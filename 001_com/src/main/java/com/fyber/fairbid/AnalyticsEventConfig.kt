/*
 * The "events" section of the SDK configuration: "enabled" switches all analytics events on or
 * off, and a key per event id overrides it for that event. BlockingEventSender checks every event
 * against it.
 */
package com.fyber.fairbid

class AnalyticsEventConfig : ParameterStore()

typealias AnalyticsEventConfiguration = AnalyticsEventConfig
