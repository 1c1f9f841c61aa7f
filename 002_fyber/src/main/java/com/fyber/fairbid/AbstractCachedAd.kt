/*
 * The 3.54.0-side name of the cached ad that waits for a foreground activity before it shows
 * itself; the same class as ActivityRequiredCachedAd.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd

typealias AbstractCachedAd = ActivityRequiredCachedAd
