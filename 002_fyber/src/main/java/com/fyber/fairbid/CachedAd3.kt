/*
 * The 3.54.0-side name of the cached ad an exchange bid is loaded into; the same type as
 * ActivityAwareAd.
 */
package com.fyber.fairbid

typealias CachedAd3 = ActivityAwareAd
