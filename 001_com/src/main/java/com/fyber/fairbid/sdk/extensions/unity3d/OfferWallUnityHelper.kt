/*
 * A static bridge that the Unity player calls to reach the native offer wall. Each @JvmStatic
 * method logs its arguments and turns Unity-friendly values into the SDK's option, settings and
 * consent objects. Those values are strings, JSON text and booleans, and the results go to
 * OfferWall. One listener and one virtual currency forwarder are created with the object and
 * reused for every start. sendMessage passes messages back to the Unity object named
 * OfferWallMessageReceiver.
 */
package com.fyber.fairbid.sdk.extensions.unity3d

import android.util.Log
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.OfferWallUnityListener
import com.fyber.fairbid.PlacementEvent
import com.fyber.fairbid.VirtualCurrencyForwarder
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyStandard
import com.fyber.utils.FyberLogger
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

/**
 * Offerwall UnityPlayer entry point to handle the Offerwall API. Connection between the UnityPlayer
 * integration and the native offerwall.
 */
internal object OfferWallUnityHelper {
    /**
     * Created once with the object and handed to every OfferWall.start call.
     */
    private val offerWallListener = OfferWallUnityListener()
    /**
     * Wrapped in VirtualCurrencySettings only when start receives a non-null token.
     */
    private val virtualCurrencyListener = VirtualCurrencyForwarder()

    /**
     * Set Unity3d plugin parameters
     * @param pluginVersion Unity3d plugin version
     * @param frameworkVersion Unity3d version
     */
    @JvmStatic
    fun setPluginParams(pluginVersion: String, frameworkVersion: String) {
        // These are process-wide Framework fields, so a later call overwrites the versions set by
        // an earlier one.
        Framework.framework = "unity3d"
        Framework.pluginVersion = pluginVersion
        Framework.frameworkVersion = frameworkVersion
    }

    /**
     * Starts the offerwall component.
     *
     * @param appId       The application id.
     * @param token       Token for the virtual currency settings; when null, no virtual currency settings are used.
     * @param saltToken   Not used by the native offer wall.
     * @param disableAdId Determines if ADVERTISING_ID shall be collected or not.
     */
    @JvmStatic
    fun start(appId: String, token: String?, saltToken: String, disableAdId: Boolean) {
        // The token is logged only as redacted or null, and saltToken is not logged at all.
        log(
            """start arguments: 
            |- appId: $appId
            |- token: ${if (token != null) "<redacted>" else "null"}
            |- disableAdId: $disableAdId
        """.trimMargin()
        )
        // Without a token, null is passed, so the offer wall starts without virtual currency
        // settings.
        val virtualCurrencySettings =
            if (token != null) VirtualCurrencySettings(token, virtualCurrencyListener) else null

        // The activity is whatever UnityPlayer.currentActivity holds at the moment of the call.
        OfferWall.start(
            UnityPlayer.currentActivity,
            appId,
            offerWallListener,
            disableAdId,
            virtualCurrencySettings
        )
    }

    /**
     * Presents the offerwall ad.
     *
     * @param showOptionsJsonString showOptions JSON with: CloseOnRedirect flag and CustomParams
     *                        String->String dictionary with additional parameters.
     * @param placementId Optional placement id.
     */
    @JvmStatic
    fun show(showOptionsJsonString: String, placementId: String?) {
        log(
            """show arguments:
            |- showOptionsJsonString: $showOptionsJsonString
            |- placementId: $placementId 
        """.trimMargin()
        )
        // Malformed JSON text makes the JSONObject constructor throw a JSONException out of show,
        // before anything is forwarded.
        val jsonShowOptions = JSONObject(showOptionsJsonString)
        // A missing CloseOnRedirect key yields false.
        val closeOnRedirect =
            jsonShowOptions.optBoolean("CloseOnRedirect", false)

        val customParametersMap = mutableMapOf<String, String>()
        // A missing CustomParams key is treated as an empty object, so the loop adds nothing.
        val jsonCustomParams = jsonShowOptions.optJSONObject("CustomParams") ?: JSONObject()
        // Every value is turned into a string, so {"level":3} becomes level mapped to "3", and a
        // nested object becomes its JSON text.
        jsonCustomParams.keys().forEach { key ->
            customParametersMap[key.toString()] = jsonCustomParams[key].toString()
        }

        // An empty parameter map is passed as null rather than as an empty map.
        val showOptions = ShowOptions(
            closeOnRedirect,
            customParametersMap.takeUnless { it.isEmpty() }
        )

        FyberLogger.v(OfferWallUnityHelper::class.java.simpleName, "showOptions: $showOptions")

        OfferWall.show(showOptions, placementId)
    }

    /**
     * Requests a virtual currency update.
     *
     * @param toastOnReward If true, displays a toast when a reward is received.
     * @param currencyId    The virtual currency id.
     */
    @JvmStatic
    fun requestVirtualCurrency(toastOnReward: Boolean, currencyId: String?) {
        log(
            """requestVirtualCurrency arguments:
            |- toastOnReward: $toastOnReward
            |- currencyId: $currencyId 
        """.trimMargin()
        )
        // currencyId is forwarded as given, including null.
        OfferWall.requestCurrency(
            VirtualCurrencyRequestOptions(
                toastOnReward,
                currencyId
            )
        )
    }

    /**
     * The current user id.
     *
     * @return the user id known to the offerwall, or null.
     */
    @JvmStatic
    fun getUserId(): String? {
        log("getUserId")
        return OfferWall.userId
    }

    /**
     * Sets the new user id.
     *
     * @param userId The new user id.
     */
    @JvmStatic
    fun setUserId(userId: String?) {
        log("setUserID argument: $userId")
        OfferWall.userId = userId
    }

    /**
     * Declares if the user has granted GDPR consent or not.
     *
     * @param consent True if the user has granted consent, false otherwise.
     */
    @JvmStatic
    fun setGdprConsent(consent: Boolean) {
        log("setGdprConsent argument: $consent")
        // GDPR consent is a boolean and CCPA consent is a privacy string. Each clear method
        // removes only its own standard.
        OfferWall.setConsent(OfferWallPrivacyConsent.GDPR(consent))
    }

    /**
     * Removes the GDPR consent.
     */
    @JvmStatic
    fun clearGdprConsent() {
        log("clearGdprConsent")
        OfferWall.removeConsent(OfferWallPrivacyStandard.GDPR)
    }

    /**
     * Declares the user's CCPA consent.
     *
     * @param privacyString The US Privacy String.
     */
    @JvmStatic
    fun setCcpaConsent(privacyString: String) {
        log("setCcpaConsent argument: $privacyString")
        OfferWall.setConsent(OfferWallPrivacyConsent.CCPA(privacyString))
    }

    /**
     * Removes the CCPA consent.
     */
    @JvmStatic
    fun clearCcpaConsent() {
        log("clearCcpaConsent")
        OfferWall.removeConsent(OfferWallPrivacyStandard.CCPA)
    }


    /**
     * Sets the log level to be displayed on LogCat.
     * @param logLevel name of an OfferWall.LogLevel, matched ignoring case
     */
    @JvmStatic
    fun setLogLevel(logLevel: String) {
        // This call writes straight to android.util.Log, unlike the other methods, which log
        // through FyberLogger.
        Log.d(OfferWallUnityHelper::class.java.simpleName, "setLogLevel argument: $logLevel")
        // Compares the argument with each LogLevel's string form, ignoring case. For example,
        // "debug" selects the level whose string is DEBUG. With no match the level stays as it was
        // and a warning is logged.
        OfferWall.LogLevel.values()
            .map { it to it.toString() }
            .firstOrNull { it.second.equals(logLevel, ignoreCase = true) }
            ?.first
            ?.let(OfferWall::setLogLevel)
            ?: FyberLogger.w(
                OfferWallUnityHelper::class.java.simpleName,
                "Could not match given value to LogLevel: $logLevel"
            )
    }

    /**
     * Any log message generated on Unity3d SDK integration
     * @param message the message to log
     */
    @JvmStatic
    fun log(message: String) {
        // Every bridge method sends its argument trace through here at verbose level.
        FyberLogger.v(OfferWallUnityHelper::class.java.simpleName, message)
    }

    /**
     * Forwards a message to the Unity side's OfferWallMessageReceiver.
     */
    fun sendMessage(message: PlacementEvent) {
        FyberLogger.d(
            OfferWallUnityHelper::class.java.simpleName,
            """Target class: OfferWallMessageReceiver
            |Target method: ${message.type.name}
            |Target message payload: ${message.toJson()}
        """.trimMargin()
        )
        // UnitySendMessage delivers to a GameObject and method by name, so both names must exist
        // on the Unity side. toJson() is called twice: once for the log and once here.
        UnityPlayer.UnitySendMessage("OfferWallMessageReceiver", message.type.name, message.toJson())
    }
}
