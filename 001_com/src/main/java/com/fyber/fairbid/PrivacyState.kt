/*
 * Holds privacy start options. muted is read and written through MutedDelegate bound to this
 * instance, and the advertising ID counts as disabled only when advertisingIdEnabled is false.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.FairBidState
import java.util.concurrent.atomic.AtomicBoolean

class PrivacyState internal constructor(internal val state: FairBidState) : StartOptions {

    val autoRequestingEnabled = AtomicBoolean(true)
    var advertisingIdEnabled = true
    lateinit var sessionKey: String
    var muted: Boolean by MutedDelegate(this)
    var userAgent = ""

    override val isAdvertisingIdDisabled: Boolean get() = !advertisingIdEnabled
}
