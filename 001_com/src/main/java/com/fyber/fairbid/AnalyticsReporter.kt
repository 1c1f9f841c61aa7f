/*
 * The analytics reporter of the mediation flow, under the name the auction and test suite code
 * cast their analytics provider to.
 */
package com.fyber.fairbid

typealias AnalyticsReporter = MediationEventReporter
