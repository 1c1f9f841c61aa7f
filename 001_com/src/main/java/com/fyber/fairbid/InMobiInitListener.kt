/*
 * Listens for the InMobi SDK initialization. A failure fails the adapter start with the SDK's
 * error; on success the user data goes to the SDK, ads are marked age-restricted for a child user,
 * and the adapter counts as started.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.inmobi.InMobiAdapter
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

internal class InMobiInitListener(private val adapter: InMobiAdapter) : SdkInitializationListener {

    override fun onInitializationComplete(error: Error?) {
        if (error != null) {
            adapter.adapterStarted.setException(error)
            return
        }
        adapter.applyUserData()
        val ageRestricted = adapter.user.isChild
        Logger.debug("InMobiAdapter - setting COPPA flag with the value of $ageRestricted")
        InMobiSdk.setIsAgeRestricted(ageRestricted)
        adapter.adapterStarted.set(true)
    }
}
