/*
 * The muted setting of a PrivacyState (not muted until set). A change made while FairBid is
 * starting or started goes on to the mediation manager, which mutes or unmutes the running
 * adapters; before that the value is only kept, and start applies it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.MediationManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class MutedDelegate(private val privacyState: PrivacyState) : ReadWriteProperty<Any?, Boolean> {
    @Volatile
    private var muted = false

    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = muted

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        muted = value
        if (privacyState.state.isFairBidSdkStartedOrStarting()) {
            (FairBidInternal.mediationManager() as MediationManager).setMuted(value)
        }
    }
}
