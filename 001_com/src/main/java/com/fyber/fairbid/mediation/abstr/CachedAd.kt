/*
 * A fetched ad held by an adapter until it is shown: it tells whether it can still be shown, and
 * shows itself, reporting the display through the returned AdDisplay.
 */
package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.common.lifecycle.AdDisplay

interface CachedAd {
    fun isAvailable(): Boolean

    fun show(): AdDisplay
}
