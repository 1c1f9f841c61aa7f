/*
 * Assembles the request parameters for an Offer Wall request. getParams() builds a new map on each
 * call from the start options, app and device data, and tracking IDs. Some keys appear only when
 * their source gives a value: the Amazon device ID, language, user ID, advertising info and app
 * set ID. The advertising and app set lookups are made during the call.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import java.util.HashMap
import java.util.Locale

class OfferWallParamsProvider(
    context: Context,
    private val idUtils: IdUtils,
    private val screenUtils: ScreenUtils,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val genericUtils: Utils,
    private val startOptions : OfferWallStartOptions
): RequestParamsSource {
    /**
     * Only the application context is kept, so the provider does not hold on to whatever
     * shorter-lived context was passed in.
     */
    private val applicationContext: Context = context.applicationContext

    override fun getParams(): Map<String, Any> = HashMap<String, Any>().apply {
        // amazon_device_id is included only on devices that Utils identifies as Amazon devices.
        if (genericUtils.isRunningOnAmazonDevice) {
            put("amazon_device_id", idUtils.amazonDeviceId.value)
        }

        put("module", "Offer Wall")
        put("auto_requesting_enabled", false)

        put("app_id", startOptions.appId)
        put("uses_vc", startOptions.usesVc)

        put("app_name", Utils.getAppName(applicationContext))
        put("app_version", AppVersionUtils.getAppVersion(applicationContext))
        put("bundle_id", applicationContext.packageName)
        put("country_code", Utils.getCountryIso(applicationContext))
        put("device_model", Build.MODEL)
        // The value is derived from screenUtils.isTablet: "tablet" when it is true and "phone"
        // otherwise.
        put("device_type", if (screenUtils.isTablet) "tablet" else "phone")
        Utils.getLocale(applicationContext)?.let { locale ->
            put("language_code", locale.language.lowercase(Locale.US))
        }
        put("os_name", "android")
        put("os_version", Build.VERSION.RELEASE)
        put("renderer_version", "3.54.0")
        put("sdk_version", "3.54.0")
        put("emulator", genericUtils.isEmulator)

        // user_id is left out entirely when no user ID has been set.
        OfferWall.getUserId()?.let { userId ->
            put("user_id", userId)
        }
        // Advertising and app set IDs are retrieved with a 5 second timeout.
        idUtils.getAdvertisingInfo(5000)?.let { aaid ->
            put("AAID", aaid.key)
            // The value is the inverse of the advertising info's cached flag.
            put("advertising_tracking_enabled", !aaid.cached)
        }

        idUtils.getAppSetIdInfo(5000)?.let { appSetId ->
            put("app_set_id", appSetId.instanceId)
            val scope = appSetId.scopeName
            // app_set_id_scope is added only for a non-empty scope name, but app_set_id is always
            // added when the info exists.
            if (!TextUtils.isEmpty(scope)) {
                put("app_set_id_scope", scope)
            }
        }
        put("install_id", trackingIDsUtils.getInstallId())
    }
}
