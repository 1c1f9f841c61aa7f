/*
 * The ad-lifecycle listener that MediationManager registers to report the metadata of shown ads:
 * the ad-transparency event reporter.
 */
package com.fyber.fairbid

typealias AdapterAnalyticsListener = AdTransparencyEventReporter
