/*
 * The analytics event types: the event codes of SdkEventCode, under the names the 3.68.1 callers
 * use.
 */
package com.fyber.fairbid

typealias AnalyticsEventType = SdkEventCode

typealias EventType = SdkEventCode
