/*
 * Assembles the flat key-value map sent with Offer Wall requests. It combines start options, app
 * and device details, and identifiers obtained through the injected helpers. Optional values such
 * as the Amazon id, user id, advertising id and app set scope are added only when available.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import java.util.Locale

/**
 * OfferWallParamsBuilder is used to build the request parameters for the Offer Wall requests.
 */
internal class OfferWallParamsBuilder(
    context: Context,
    private val idUtils: OfferWallIdUtils,
    private val screenUtils: ScreenUtils,
    private val trackingIdsUtils: InstallIdProvider,
    private val genericUtils: Utils,
    private val startOptions: OfferWallStartOptions
) : ParamsProvider {

    /**
     * Only the application context is kept, so the builder does not hold on to an Activity passed
     * in.
     */
    private val applicationContext: Context = context.applicationContext

    override fun getParams(): Map<String, Any?> {
        val params = hashMapOf<String, Any?>()

        // The Amazon device id is sent only when running on an Amazon device.
        if (genericUtils.isRunningOnAmazonDevice) {
            params["amazon_device_id"] = idUtils.amazonDeviceId
        }

        params.apply {
            put("module", "Offer Wall")
            put("auto_requesting_enabled", false)
            put("app_id", startOptions.appId)
            put("uses_vc", startOptions.usesVc)
            put("app_name", Utils.getAppName(applicationContext))
            put("app_version", AppInfoUtils.getAppVersion(applicationContext))
            put("bundle_id", applicationContext.packageName)
            put("country_code", Utils.getCountryIso(applicationContext))
            put("device_model", Build.MODEL)
            put("device_type", if (screenUtils.isTablet()) "tablet" else "phone")
            val locale = Utils.getLocale(applicationContext)
            if (locale != null) {
                // The language is lowercased with Locale.US so the result does not depend on the
                // device's default locale.
                put("language_code", locale.language.lowercase(Locale.US))
            }
            put("os_name", "android")
            put("os_version", Build.VERSION.RELEASE)
            put("renderer_version", "3.68.1")
            put("sdk_version", "3.68.1")
            put("emulator", genericUtils.isEmulator)
        }

        // user_id is left out entirely when no user id has been set.
        OfferWall.userId?.let { params["user_id"] = it }

        val adInfo = idUtils.getAdvertisingIdInfo(5000L)
        // If advertising id info is unavailable, both AAID and advertising_tracking_enabled are
        // left out. A null id alone still sends the tracking flag, which is the inverse of
        // limitAdTracking.
        if (adInfo != null) {
            if (adInfo.advertisingId != null) {
                params["AAID"] = adInfo.advertisingId
            }
            params["advertising_tracking_enabled"] = !adInfo.limitAdTracking
        }

        val appSetIdInfo =
            idUtils.getAppSetIdInfo(5000L)
        if (appSetIdInfo != null) {
            params["app_set_id"] = appSetIdInfo.identifier
            val appSetIdScope = appSetIdInfo.scope

            // The scope is added only when it is neither null nor empty, while app_set_id is
            // always sent once the info exists.
            if (!TextUtils.isEmpty(appSetIdScope)) {
                params["app_set_id_scope"] = appSetIdScope
            }
        }

        params["install_id"] = trackingIdsUtils.getInstallId()

        return params
    }
}
