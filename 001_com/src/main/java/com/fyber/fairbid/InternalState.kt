/*
 * The SDK's start state, and the delegate FairBidState keeps it in: it starts as NOT_STARTED, and
 * every change is logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

enum class InternalState {
    NOT_STARTED,
    STARTING,
    STARTED,
    INTENTIONALLY_DISABLED
}

class CurrentStateProperty : ReadWriteProperty<Any?, InternalState> {
    @Volatile
    private var state = InternalState.NOT_STARTED

    override fun getValue(thisRef: Any?, property: KProperty<*>): InternalState = state

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: InternalState) {
        Logger.debug("FairBidState - $state -> $value")
        state = value
    }
}
