/*
 * Guards a Long property that starts at -1 and accepts only one assignment: the first value larger
 * than owner.timeoutMillis. With a timeout of 5000, setting 3000 is rejected and the value stays
 * -1; setting 6000 is accepted; a later 7000 is rejected because the old value is no longer -1.
 */
package com.fyber.fairbid

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class LongChangeGuardProperty(private val owner: ShowFallbackController) :
    ObservableProperty<Long>(-1) {

    override fun beforeChange(property: KProperty<*>, oldValue: Long, newValue: Long) =
        newValue > owner.timeoutMillis && oldValue == -1L
}
