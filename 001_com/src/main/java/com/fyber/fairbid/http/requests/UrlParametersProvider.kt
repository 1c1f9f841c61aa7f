/*
 * The query parameters of the mediation configuration request: the app (id, name, version,
 * bundle), the device (model, type, OS, language, country, emulator), the SDK version and the
 * identifiers (advertising id unless withheld, app set id, install id, Amazon id). Values are read
 * afresh on every request.
 */
package com.fyber.fairbid.http.requests

import android.content.Context
import android.os.Build
import com.fyber.FairBid
import com.fyber.fairbid.AppInfoUtils
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.InstallIdProvider
import com.fyber.fairbid.PrivacyState
import com.fyber.fairbid.PrivacyHandler
import com.fyber.fairbid.SessionData
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class UrlParametersProvider internal constructor(
    private val settings: PrivacyState,
    private val utils: Utils,
    private val sessionData: SessionData,
    private val screenUtils: ScreenUtils,
    private val idUtils: IdUtils,
    private val privacyStore: PrivacyHandler,
    private val installIdProvider: InstallIdProvider
) : IUrlParametersProvider {

    /** Parameters a framework (the Unity plugin) adds to every request. */
    private val customParameters = ConcurrentHashMap<String, String>()

    /**
     * Merges into the kept parameters: a key given again takes the newer value, and no key is ever
     * removed.
     */
    fun addCustomParameters(parameters: Map<String, String>) {
        customParameters.putAll(parameters)
    }

    override fun extraParams(context: Context): Map<String, String> {
        // A linked map keeps insertion order, so the query follows this order. Custom parameters
        // go in first, so one whose key matches an SDK key, for example module=X, is overwritten
        // with FairBid while keeping its early place.
        val params = linkedMapOf<String, String>()
        params.putAll(customParameters)
        // There is no app_id key at all when the session key is null.
        settings.sessionKey?.let { params["app_id"] = it }
        params["module"] = "FairBid"
        params["auto_requesting_enabled"] = settings.autoRequestingEnabled.get().toString()
        params["app_name"] = utils.getAppNameInstance(context)
        params["app_version"] = AppInfoUtils.getAppVersion(context)
        params["bundle_id"] = context.packageName
        params["country_code"] = Utils.getCountryIso(context)
        params["device_model"] = Build.MODEL
        params["device_type"] = if (screenUtils.isTablet) "tablet" else "phone"
        // Lowercased under Locale.US so the device's own locale rules cannot change the letters;
        // left out when no locale is found.
        utils.getLocaleInstance(context)?.let { params["language_code"] = it.language.lowercase(Locale.US) }
        params["os_name"] = "android"
        params["os_version"] = Build.VERSION.RELEASE
        params["sdk_version"] = FairBid.SDK_VERSION
        params["emulator"] = utils.isEmulator.toString()
        // Sent only on Amazon devices, and only when an id is found.
        if (utils.isRunningOnAmazonDevice) {
            idUtils.amazonDeviceId?.let { params["amazon_device_id"] = it }
        }
        // A null info drops both keys. The flag is sent even without an advertising id and is the
        // inverse of limitAdTracking: limited tracking gives false.
        idUtils.getAdvertisingIdInfo(ID_TIMEOUT_MILLIS)?.let { info ->
            info.advertisingId?.let { params["AAID"] = it }
            params["advertising_tracking_enabled"] = (!info.limitAdTracking).toString()
        }
        idUtils.getAppSetIdInfo(ID_TIMEOUT_MILLIS)?.let { info ->
            params["app_set_id"] = info.identifier
            // The scope is sent only when it is present and not empty.
            info.scope?.takeIf { it.isNotEmpty() }?.let { params["app_set_id_scope"] = it }
        }
        // Among the ids, install_id is the only one always sent.
        params["install_id"] = installIdProvider.getInstallId()
        return params
    }

    private companion object {
        const val ID_TIMEOUT_MILLIS = 5000L
    }
}
