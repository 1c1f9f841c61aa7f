/*
 * Collects device, app, user and tracking values into one map of request parameters. getParams
 * reads them fresh from the injected helpers on every call and puts each one under a fixed key.
 * Some keys are added only when their value exists.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import java.util.Locale

/**
 * All the device information sent as request parameters.
 */
internal class DeviceInfoParams(
    context: Context,
    private val idUtils: IdUtils,
    private val userInfo: IUser,
    private val screenUtils: ScreenUtils,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val genericUtils: Utils,
    private val fairBidStartOptions: PrivacyConfig
) : RequestParamsSource {

    /**
     * Kept as the application context so this source does not hold on to an activity it was built
     * from.
     */
    private val appContext: Context = context.applicationContext

    override fun getParams(): Map<String, Any?> {
        // Builds a new map on each call. Keys guarded by a check are left out entirely rather than
        // set to null.
        return HashMap<String, Any?>().apply {
            if (genericUtils.isRunningOnAmazonDevice()) {
                put("amazon_device_id", idUtils.amazonDeviceId.value)
            }

            this["module"] = "FairBid"
            this["auto_requesting_enabled"] = fairBidStartOptions.advertisingIdCheck.get()

            this["app_id"] = fairBidStartOptions.advertisingId
            this["app_name"] = Utils.getAppName(appContext)
            this["app_version"] =  AppVersionUtils.getAppVersion(appContext)
            this["bundle_id"] = appContext.packageName
            this["country_code"] = Utils.getCountryIso(appContext)

            this["device_model"] = Build.MODEL
            this["device_type"] = if (screenUtils.isTablet()) "tablet" else "phone"
            Utils.getLocale(appContext)?.also {
                put("language_code", it.language.lowercase(Locale.US))
            }
            this["os_name"] = "android"
            this["os_version"] = Build.VERSION.RELEASE

            this["renderer_version"] = MarketplaceBridge.getVersion()
            this["sdk_version"] = "3.54.0"
            this["emulator"] = genericUtils.isEmulator()

            userInfo.rawUserId?.let {
                this["user_id"] = it
            }

            // Advertising and app set ids are only added when available within the timeout
            idUtils.fetchAdvertisingId(5000L)?.let { info ->
                this["AAID"] = info.id
                // Inverted: a limit-ad-tracking flag of true is sent as
                // advertising_tracking_enabled false.
                this["advertising_tracking_enabled"] = !info.isLimitAdTrackingEnabled
            }
            idUtils.fetchAppSetId(5000L)?.let { info ->
                this["app_set_id"] = info.id
                // The scope key is added only for a non-null, non-empty scope, while the id itself
                // is added in every case.
                info.scope?.let { scope ->
                    if (!TextUtils.isEmpty(scope)) {
                        this["app_set_id_scope"] = scope
                    }
                }
            }
            this["install_id"] = trackingIDsUtils.installId

        }
    }
}
