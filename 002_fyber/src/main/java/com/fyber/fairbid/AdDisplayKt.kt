/*
 * Builds a new AdDisplay from a default builder for a cached ad.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay

internal fun createAdDisplay(tag: String): AdDisplay = AdDisplay.newBuilder().build()
