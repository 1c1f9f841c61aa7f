/*
 * Forwards every accepted assignment to owner.stateChangeListener, even one that repeats the
 * current value; a null listener is skipped.
 */
package com.fyber.fairbid

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class BooleanChangeListenerProperty(private val owner: TestSuiteUtils) :
    ObservableProperty<Boolean>(false) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        owner.stateChangeListener?.invoke(newValue)
    }
}
