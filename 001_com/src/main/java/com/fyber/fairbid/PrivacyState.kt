/*
 * Holds privacy start options. muted is read and written through MutedDelegate bound to this
 * instance, and the advertising ID counts as disabled only when advertisingIdEnabled is false.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.FairBidState
import java.util.concurrent.atomic.AtomicBoolean

internal class PrivacyState(private val state: FairBidState) : StartOptions {

    private val mutedFlag = AtomicBoolean(true)
    private var advertisingIdEnabled = true
    var sessionKey: String? = null
    var muted: Boolean by MutedDelegate(this)
    private var userAgent = ""

    override fun isAdvertisingIdDisabled(): Boolean = !advertisingIdEnabled
}
