/*
 * Holds the muted setting of a PrivacyState: ads start unmuted until Settings.setMuted says
 * otherwise.
 */
package com.fyber.fairbid

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class MutedDelegate(private val privacyState: PrivacyState) : ReadWriteProperty<PrivacyState, Boolean> {
    @Volatile
    private var muted = false

    override fun getValue(thisRef: PrivacyState, property: KProperty<*>): Boolean = muted

    override fun setValue(thisRef: PrivacyState, property: KProperty<*>, value: Boolean) {
        muted = value
    }
}
