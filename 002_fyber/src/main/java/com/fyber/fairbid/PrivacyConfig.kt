/*
 * Holds privacy settings: an advertising id and whether its use is allowed, a data string, and a
 * muted flag. Changes to the muted flag reach the sound controller only while the SDK is started
 * or starting.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.FairBidState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

internal class PrivacyConfig(private val state: FairBidState) : AdvertisingIdPolicy {
    private val advertisingIdCheck = AtomicBoolean(true)
    var advertisingIdEnabled = true
    var advertisingId: String? = null

    override fun isAdvertisingIdDisabled(): Boolean = !advertisingIdEnabled

    /**
     * Mute changes made before the SDK starts are stored but not forwarded to the sound
     * controller.
     */
    private val mutedDelegate: ReadWriteProperty<Any?, Boolean> =
        Delegates.observable(false) { _, _, new ->
            if (state.isFairBidSdkStartedOrStarting()) {
                DeviceInfo.soundController().setMuted(new)
            }
        }
    var muted: Boolean by mutedDelegate
    var dataString: String = ""
}
