/*
 * Holds the listeners that adapters register to be given the user's location.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.LocationUpdateListener
import java.util.concurrent.CopyOnWriteArrayList

class LocationProvider {
    val listeners: MutableList<LocationUpdateListener> = CopyOnWriteArrayList()
}
