/*
 * An adapter's location callback and the executor it is to be called on.
 */
package com.fyber.fairbid

import android.location.Location
import java.util.concurrent.Executor

class LocationUpdateListener(
    val onLocationUpdate: (Location?) -> Unit,
    val executor: Executor
)
