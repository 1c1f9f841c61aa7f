/*
 * Gates the Quago SDK behind backend settings. Once enabled, it restarts Quago tracking for a new
 * user id, tagged with the current offer wall session id. The configuration check runs at most
 * once, through a lazy value.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.OfferWallSession
import com.fyber.utils.FyberLogger
import com.quago.mobile.sdk.Quago

internal class QuagoHandler(
    private val quagoConfiguration: AppSettings,
    private val offerWallSessionId: OfferWallSession,
    private val quagoStartListener: QuagoStartListener,
    private val quago: QuagoApiWrapper
) {

    private val initLazy = lazy { init() }

    /**
     * Disabled gives success(false), and enabled without an app token gives a failure. Both make
     * isInitialized() return false.
     */
    private fun init(): Result<Boolean> {
        if (!quagoConfiguration.get("enabled", false)) {
            FyberLogger.d(TAG, "Quago is disabled by the backend")
            return Result.success(false)
        }

        val appToken = quagoConfiguration.get("app_token") as String?
        if (appToken.isNullOrEmpty()) {
            return Result.failure(IllegalArgumentException("The Quago app token is missing"))
        }

        return Result.success(true)
    }

    private var initResult: Result<Boolean> = Result.success(false)

    /**
     * Elvis binds tighter than &&, so a false or failed init result short-circuits before SDK
     * availability is checked.
     */
    fun isInitialized(): Boolean =
        initLazy.value.getOrNull() ?: false && quago.isSdkAvailable

    fun setUserId(userId: String) {
        if (!isInitialized()) {
            return
        }

        initResult = initLazy.value
        val isInitialized = initResult.getOrNull() ?: false
        if (!isInitialized) {
            FyberLogger.d(TAG, "Quago SDK was not initialized yet.")
            return
        }

        val sessionId = offerWallSessionId.getSessionId()
        if (quago.isSdkAvailable) {
            // Exceptions from the Quago calls are caught and logged, so setUserId does not throw
            // from them.
            runCatching {
                Quago.endTracking()
                Quago.beginTracking(userId)
                Quago.setKeyValues("sessionId", sessionId)
            }.exceptionOrNull()?.let {
                FyberLogger.d("QuagoApiWrapper", "Quago SDK could not set the user id. Reason ${it.message}")
            }
        }
    }

    companion object {
        private const val TAG = "QuagoHandler"
    }
}
