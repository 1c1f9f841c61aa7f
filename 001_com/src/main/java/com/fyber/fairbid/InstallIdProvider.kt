/*
 * Supplies tracking identifiers. The session id comes straight from the offer wall session, while
 * the install id is a random UUID created once, stored in the private "fairbid.ids" preferences
 * and then cached in memory.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import com.fyber.fairbid.internal.OfferWallSession
import java.util.UUID

class InstallIdProvider(context: Context, private val sessionId: OfferWallSession) :
    TrackingIdentifiers {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private var cachedInstallId = ""

    override fun getSessionId() = sessionId.getSessionId()

    override fun getInstallId(): String {
        // An empty cache means not loaded yet. Preferences are read once, and a UUID is generated
        // and written with apply only when the key is missing.
        if (cachedInstallId.isEmpty()) {
            val identificationHash =
                sharedPreferences.getString("install_id", null) ?: UUID
                    .randomUUID().toString().also {
                        sharedPreferences.edit().putString("install_id", it)
                            .apply()
                    }

            cachedInstallId = identificationHash
        }

        return cachedInstallId
    }

    companion object {
        const val PREFERENCES_NAME = "fairbid.ids"
    }
}
