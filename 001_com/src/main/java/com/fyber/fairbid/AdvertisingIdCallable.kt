/*
 * Looks up the device's advertising id. On Amazon devices it comes from the secure settings;
 * elsewhere from Google Play services' advertising id client, when the app ships it (it is looked
 * up by name, so the SDK does not depend on it). Gives null when neither source is available.
 * Blocking: it is run on a background executor.
 */
package com.fyber.fairbid

import android.content.Context
import android.provider.Settings
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.Callable

class AdvertisingIdCallable(private val context: Context?) : Callable<AdvertisingIdInfo?> {

    override fun call(): AdvertisingIdInfo? {
        val context = context ?: return null
        if (IdUtils.isAmazonDevice()) {
            val resolver = context.contentResolver
            val id = Settings.Secure.getString(resolver, "advertising_id")
            val limited = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0
            return id?.let { AdvertisingIdInfo(it, limited) }
        }
        return runCatching {
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
                ?: return null
            val id = info.javaClass.getMethod("getId").invoke(info) as String?
            val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
            AdvertisingIdInfo(id, limited)
        }.onFailure {
            Logger.debug("AdvertisingIdCallable - the advertising id is not available: $it")
        }.getOrNull()
    }
}
