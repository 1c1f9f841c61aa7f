/*
 * The full-screen placement the OnScreenAdTracker follows: its id (Int.MIN_VALUE when none) and
 * its OnScreenStatus. The id is atomic so that a reset can check it is still the same placement.
 */
package com.fyber.fairbid

import java.util.concurrent.atomic.AtomicInteger

class OnScreenState {
    val placementId = AtomicInteger(Int.MIN_VALUE)

    @Volatile
    var status: OnScreenStatus = OnScreenStatus.NOT_ON_SCREEN
}
