/*
 * Builds the flat key-value map of device, app, user and identifier data sent with requests,
 * reading each value afresh on every call. Optional values (Amazon id, language, user id,
 * advertising and app set ids) are left out of the map rather than stored as null, so callers must
 * treat a missing key as unknown. Only the two identifier lookups are given a timeout.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import java.util.HashMap
import java.util.Locale

class RequestParamsProvider internal constructor(
    context: Context,
    private val idUtils: IdUtils,
    private val userInfo: IUser,
    private val screenUtils: ScreenUtils,
    private val trackingIDsUtils: InstallIdProvider,
    private val genericUtils: Utils,
    private val fairBidStartOptions: PrivacyState
) : ParamsProvider {

    /**
     * Kept as the application context so the provider does not hold on to whatever context, such
     * as an activity, was passed in.
     */
    private val applicationContext: Context = context.applicationContext

    override fun getParams(): Map<String, Any> {
        val requestParams: MutableMap<String, Any> = HashMap()
        if (genericUtils.isRunningOnAmazonDevice) {
            requestParams["amazon_device_id"] = idUtils.getAmazonDeviceId()
        }
        requestParams["module"] = "FairBid"
        requestParams["auto_requesting_enabled"] =
            fairBidStartOptions.autoRequestingEnabled.get()
        requestParams["app_id"] = fairBidStartOptions.sessionKey
        requestParams["app_name"] = genericUtils.getAppNameInstance(applicationContext)
        requestParams["app_version"] = AppInfoUtils.getAppVersion(applicationContext)
        requestParams["bundle_id"] = applicationContext.packageName
        requestParams["country_code"] = Utils.getCountryIso(applicationContext)
        requestParams["device_model"] = Build.MODEL
        requestParams["device_type"] =
            if (screenUtils.isTablet) "tablet" else "phone"
        val locale = genericUtils.getLocaleInstance(applicationContext)
        if (locale != null) {
            // Lowercased with Locale.US so the result does not depend on the device's own locale
            // casing rules; for example "EN" becomes "en".
            requestParams["language_code"] =
                locale.language.lowercase(Locale.US)
        }
        requestParams["os_name"] = "android"
        requestParams["os_version"] = Build.VERSION.RELEASE
        requestParams["renderer_version"] = MarketplaceBridge.getVersion()
        requestParams["sdk_version"] = "3.68.1"
        requestParams["emulator"] = genericUtils.isEmulator
        userInfo.rawUserId?.let { requestParams["user_id"] = it }

        idUtils.getAdvertisingIdInfo(5000L)?.let { advertisingIdInfo ->
            advertisingIdInfo.advertisingId?.let { requestParams["AAID"] = it }
            requestParams["advertising_tracking_enabled"] = !advertisingIdInfo.limitAdTracking
        }

        idUtils.getAppSetIdInfo(5000L)?.let { appSetIdInfo ->
            requestParams["app_set_id"] = appSetIdInfo.identifier

            val appSetIdScope = appSetIdInfo.scope
            // isEmpty covers both a null and an empty scope, so the key is never sent with an
            // empty value.
            if (!TextUtils.isEmpty(appSetIdScope)) {
                requestParams["app_set_id_scope"] = appSetIdScope!!
            }
        }

        requestParams["install_id"] = trackingIDsUtils.getInstallId()

        return requestParams
    }
}
