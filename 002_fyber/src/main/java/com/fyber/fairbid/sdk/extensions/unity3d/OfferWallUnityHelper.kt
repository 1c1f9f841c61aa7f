/*
 * Bridges a Unity C# layer to the Android OfferWall API. Unity calls the @JvmStatic methods, which
 * turn its strings, JSON text and nullable primitives into SDK types and pass them to OfferWall or
 * OfferWallUser. Events flow back the other way through the two listener objects handed to
 * OfferWall.start. Each event is wrapped in an OfferWallMessage subclass: its numeric type picks
 * the Unity callback name, and its payload() string is delivered through
 * UnityPlayer.UnitySendMessage. The object keeps no mutable state of its own, and the currency
 * listener is wired in only when start receives a security token.
 */
package com.fyber.fairbid.sdk.extensions.unity3d

import android.util.Log
import com.fyber.fairbid.CallbackNames
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.fairbid.ads.offerwall.user.ConnectionType
import com.fyber.fairbid.ads.offerwall.user.Education
import com.fyber.fairbid.ads.offerwall.user.Ethnicity
import com.fyber.fairbid.ads.offerwall.user.Gender
import com.fyber.fairbid.ads.offerwall.user.MaritalStatus
import com.fyber.fairbid.ads.offerwall.user.OfferWallUser
import com.fyber.fairbid.ads.offerwall.user.SexualOrientation
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyStandard
import com.fyber.utils.FyberLogger
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import java.util.Date

object OfferWallUnityHelper {

    private const val LOGGER_NAME = "OfferWallUnityHelper"
    /**
     * Name of the Unity GameObject that UnitySendMessage targets, so a receiver object with
     * exactly this name must exist on the Unity side to get any callback.
     */
    private val unityReceiverName = "OfferWallMessageReceiver"

    /**
     * Placement ids arrive nullable. Show and close turn null into "" because their payload is the
     * bare id string, while show errors keep null and let the JSON leave the field out.
     */
    private val offerWallListener = object: OfferWallListener {
        override fun onShow(placementId: String?) {
            FyberLogger.d(LOGGER_NAME, "onShow")

            val message = OfferWallMessage.ShowMessage(placementId ?: "")
            sendMessage(message)
        }

        override fun onClose(placementId: String?) {
            FyberLogger.d(LOGGER_NAME, "onClose")

            val message = OfferWallMessage.CloseMessage(placementId ?: "")
            sendMessage(message)
        }

        override fun onShowError(placementId: String?, error: OfferWallError) {
            FyberLogger.w(LOGGER_NAME, "onShowError")

            val message = OfferWallMessage.ShowErrorMessage(placementId, error)
            sendMessage(message)

        }
    }

    /**
     * Reaches the SDK only inside VirtualCurrencySettings, which start builds only for a non-null
     * token, so without a token these callbacks never fire.
     */
    private val virtualCurrencyListener = object: VirtualCurrencyListener {
        override fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse) {
            FyberLogger.d(LOGGER_NAME, "onVirtualCurrencySuccess")

            val message = OfferWallMessage.CurrencySuccessMessage(response)
            sendMessage(message)
        }

        override fun onVirtualCurrencyError(error: VirtualCurrencyErrorResponse) {
            FyberLogger.w(LOGGER_NAME, "onVirtualCurrencyError")

            val message = OfferWallMessage.CurrencyErrorMessage(error)
            sendMessage(message)
        }
    }

    @JvmStatic
    fun setPluginParams(pluginVersion: String, frameworkVersion: String) {
        // Records the bridge identity in the shared Framework object: a fixed framework name plus
        // the two versions Unity passes in.
        Framework.framework = "unity3d"
        Framework.pluginVersion = pluginVersion
        Framework.frameworkVersion = frameworkVersion
    }

    @JvmStatic
    fun start(appId: String, securityToken: String?, disableIdfa: Boolean) {
        FyberLogger.v(LOGGER_NAME, """start arguments: 
            |- appId: $appId
            |- token: $securityToken
            |- disableAdId: $disableIdfa
        """.trimMargin())

        // A null token gives null settings, so OfferWall starts without virtual currency
        // callbacks.
        val vcSettings = securityToken?.let { VirtualCurrencySettings(securityToken,
            virtualCurrencyListener as com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
        ) }

        // The activity Unity currently holds is the one handed to the SDK at start.
        val currentActivity = UnityPlayer.currentActivity

        OfferWall.start(
            activity = currentActivity,
            appId = appId,
            listener =  offerWallListener as com.fyber.fairbid.ads.offerwall.OfferWallListener,
            disableAdId = disableIdfa,
            vcSettings = vcSettings)

    }

    @JvmStatic
    fun show(showOptionsJsonString: String, placementId: String?) {
        FyberLogger.v(LOGGER_NAME, """show arguments:
            |- showOptionsJsonString: $showOptionsJsonString
            |- placementId: $placementId 
        """.trimMargin())

        // Malformed JSON makes the JSONObject constructor throw JSONException, which reaches the
        // caller; a missing CloseOnRedirect falls back to false.
        val jsonObj = JSONObject(showOptionsJsonString)

        val closeOnRedirect = jsonObj.optBoolean("CloseOnRedirect", false)

        val customParameters = mutableMapOf<String, String>()
        val jsonCustomParams = jsonObj.optJSONObject("CustomParams") ?: JSONObject()

        // Every value is stringified, so {"a":5,"b":true} gives a to "5" and b to "true", and a
        // nested object becomes its JSON text.
        val keys: Iterator<*> = jsonCustomParams.keys()
        while(keys.hasNext()) {
            val key = keys.next() as String
            val value = jsonCustomParams.get(key).toString()
            customParameters[key] = value
        }

        // An absent or empty CustomParams object ends up as null rather than an empty map.
        val showOptions = ShowOptions(closeOnRedirect = closeOnRedirect, customParameters = customParameters.ifEmpty { null })

        FyberLogger.v(LOGGER_NAME, "showOptions: $showOptions")
        OfferWall.show(showOptions = showOptions, placementId = placementId)
    }

    @JvmStatic
    fun requestVirtualCurrency(toastOnReward: Boolean, currencyId: String?) {
        FyberLogger.v(LOGGER_NAME, """requestVirtualCurrency arguments:
            |- toastOnReward: $toastOnReward
            |- currencyId: $currencyId 
        """.trimMargin())

        // Both arguments go straight into the request options, with a null currencyId passed
        // through as is.
        val defaultVcrOptions = VirtualCurrencyRequestOptions(toastOnReward, currencyId)
        OfferWall.requestCurrency(defaultVcrOptions)
    }

    @JvmStatic
    fun getUserId(): String? {
        FyberLogger.v(LOGGER_NAME, "getUserId")

        return OfferWall.getUserId()
    }

    @JvmStatic
    fun setUserId(userId: String?) {
        FyberLogger.v(LOGGER_NAME, "setUserID argument: $userId")

        OfferWall.setUserId(userId)
    }

    @JvmStatic
    fun setGdprConsent(consent: Boolean) {
        FyberLogger.v(LOGGER_NAME, "setGdprConsent argument: $consent")

        // Setting wraps the flag in the GDPR consent variant, while clearGdprConsent removes the
        // GDPR entry by standard instead of setting it to false.
        OfferWall.setConsent(OfferWallPrivacyConsent.GDPR(consent))
    }

    @JvmStatic
    fun clearGdprConsent() {
        FyberLogger.v(LOGGER_NAME, "clearGdprConsent")
        OfferWall.removeConsent(OfferWallPrivacyStandard.GDPR)
    }

    @JvmStatic
    fun setCcpaConsent(privacyString: String) {
        FyberLogger.v(LOGGER_NAME, "setCcpaConsent argument: $privacyString")

        // The privacy string is passed verbatim; no format check happens here.
        OfferWall.setConsent(OfferWallPrivacyConsent.CCPA(privacyString))
    }

    @JvmStatic
    fun clearCcpaConsent() {
        FyberLogger.v(LOGGER_NAME, "clearCcpaConsent")

        OfferWall.removeConsent(OfferWallPrivacyStandard.CCPA)
    }


    @JvmStatic
    fun setLogLevel(logLevel: String) {
        Log.d(LOGGER_NAME, "setLogLevel argument: $logLevel")

        // Compares the argument with each constant's toString() ignoring case, so "debug" and
        // "DEBUG" pick the same constant, and the first match wins.
        val levelPair = OfferWall.LogLevel.values()
            .map { Pair(it, it.toString()) }
            .firstOrNull { it.second.equals(logLevel, ignoreCase = true) }

        // With no match, a warning is logged and the method returns early, leaving the current log
        // level untouched.
        val level = levelPair?.first ?:
            return FyberLogger.w(LOGGER_NAME, "Could not match given value to LogLevel: $logLevel")

        OfferWall.setLogLevel(level)
    }

    @JvmStatic
    fun log(message: String) {
        FyberLogger.v(LOGGER_NAME, message)
    }

    @JvmStatic
    fun setAge(age: Int?) {
        OfferWallUser.setAge(age)
    }

    @JvmStatic
    fun setBirthday(birthdayTimestampMillis: Long?) {
        // Epoch milliseconds become a Date through the Date(Long) constructor, and null stays
        // null.
        OfferWallUser.setBirthdate(birthdayTimestampMillis?.let(::Date))
    }

    @JvmStatic
    fun setGender(gender: String?) {
        // The name is uppercased before valueOf, so a lowercase name from Unity matches an
        // uppercase constant. An unknown name throws IllegalArgumentException. The other enum
        // setters below follow the same rule.
        OfferWallUser.setGender(gender?.let { Gender.valueOf(it.uppercase())})
    }

    @JvmStatic
    fun setSexualOrientation(orientation: String?) {
        OfferWallUser.setSexualOrientation(orientation?.let { SexualOrientation.valueOf(it.uppercase()) })
    }

    @JvmStatic
    fun setEthnicity(ethnicity: String?) {
        OfferWallUser.setEthnicity(ethnicity?.let { Ethnicity.valueOf(it.uppercase()) })
    }

    @JvmStatic
    fun setMaritalStatus(maritalStatus: String?) {
        OfferWallUser.setMaritalStatus(maritalStatus?.let { MaritalStatus.valueOf(it.uppercase()) })
    }

    @JvmStatic
    fun setNumberOfChildren(numberOfChildren: Int?) {
        OfferWallUser.setNumberOfChildren(numberOfChildren)
    }

    @JvmStatic
    fun setAnnualHouseholdIncome(annualHouseholdIncome: Int?) {
        OfferWallUser.setAnnualHouseholdIncome(annualHouseholdIncome)
    }

    @JvmStatic
    fun setEducation(education: String?) {
        OfferWallUser.setEducation(education?.let { Education.valueOf(it.uppercase()) })
    }

    @JvmStatic
    fun setZipcode(zipcode: String?) {
        OfferWallUser.setZipcode(zipcode)
    }

    @JvmStatic
    fun setInterests(interests: String?) {
        // Splits on bare commas without trimming, then drops only trailing empties. For example,
        // "a, b,," gives ["a", " b"], "a,,b" keeps its middle "", and "" gives an empty array.
        val interestsStringArray = interests?.split(",")
            ?.dropLastWhile { it.isEmpty() }
            ?.toTypedArray()

        OfferWallUser.setInterests(interestsStringArray)
    }

    @JvmStatic
    fun setIap(iap: Boolean?) {
        OfferWallUser.setIap(iap)
    }

    @JvmStatic
    fun setIapAmount(iapAmount: Float?) {
        OfferWallUser.setIapAmount(iapAmount)
    }

    @JvmStatic
    fun setNumberOfSessions(numberOfSessions: Int?) {
        OfferWallUser.setNumberOfSessions(numberOfSessions)
    }

    @JvmStatic
    fun setPsTime(psTime: Long?) {
        OfferWallUser.setPsTime(psTime)
    }

    @JvmStatic
    fun setLastSession(lastSession: Long?) {
        OfferWallUser.setLastSession(lastSession)
    }

    @JvmStatic
    fun setConnectionType(connectionType: String?) {
        OfferWallUser.setConnectionType(connectionType?.let { ConnectionType.valueOf(it.uppercase()) })
    }

    @JvmStatic
    fun setDevice(device: String?) {
        OfferWallUser.setDevice(device)
    }

    @JvmStatic
    fun setAppVersion(appVersion: String?) {
        OfferWallUser.setAppVersion(appVersion)
    }

    @JvmStatic
    fun setCustomParameters(customParametersJson: String?) {
        // A null argument leaves the map null, but "{}" yields an empty map, unlike show(), which
        // turns an empty map into null.
        var customParametersMap: MutableMap<String, String?>? = null

        customParametersJson?.let {
            customParametersMap = mutableMapOf()
            val jsonObject = JSONObject(customParametersJson)
            jsonObject.keys().forEach {
                val key = it.toString()
                // Values are stringified as in show(); a JSON null becomes the string "null".
                customParametersMap!![key] = jsonObject.get(key).toString()
            }
        }

        OfferWallUser.setCustomParameters(customParametersMap)
    }

    /**
     * Logs the resolved target, then sends one message, so Unity invokes the method named by
     * CallbackNames on the receiver object and passes the payload string.
     */
    private fun sendMessage(message: OfferWallMessage) {
        val log =
            """Target class: $unityReceiverName
            |Target method: ${CallbackNames.getCallbackName(message.messageType)}
            |Target message payload: ${message.payload()}
        """.trimMargin()

        FyberLogger.d(LOGGER_NAME, log)

        UnityPlayer.UnitySendMessage(unityReceiverName, CallbackNames.getCallbackName(message.messageType), message.payload())
    }

    // messageType is the id that CallbackNames maps to the Unity callback method name
    private abstract class OfferWallMessage(open val messageType: Int) {
        /**
         * Type ids used here: 1 show error, 2 show, 3 close, 4 currency success, 5 currency error.
         */
        class ShowMessage(private val placementId: String): OfferWallMessage(2) {
            override fun payload() = placementId
        }

        class CloseMessage(private val placementId: String): OfferWallMessage(3) {
            override fun payload() = placementId
        }

        /**
         * org.json's put with a null value removes the key, so a null placementId leaves
         * PlacementId out of the payload; Error carries the error's toString().
         */
        class ShowErrorMessage(private val placementId: String?, private val error: OfferWallError): OfferWallMessage(1) {
            override fun payload(): String {
                val payloadJsonObj = JSONObject()
                payloadJsonObj.put("PlacementId", placementId)
                payloadJsonObj.put("Error", error.toString())

                return payloadJsonObj.toString()

            }
        }

        /**
         * Flattens the successful response into a five-field JSON object; any field whose value is
         * null is omitted by put.
         */
        class CurrencySuccessMessage(private val successResponse: VirtualCurrencySuccessfulResponse): OfferWallMessage(4) {
            override fun payload(): String {
                val payloadJsonObj = JSONObject()
                payloadJsonObj.put("DeltaOfCoins", successResponse.deltaOfCoins)
                payloadJsonObj.put("LatestTransactionId", successResponse.latestTransactionId)
                payloadJsonObj.put("CurrencyId", successResponse.currencyId)
                payloadJsonObj.put("CurrencyName", successResponse.currencyName)
                payloadJsonObj.put("IsDefault", successResponse.isDefault)

                return payloadJsonObj.toString()
            }
        }


        /**
         * Same flattening for failures; a null server message or currency id drops that key from
         * the JSON.
         */
        class CurrencyErrorMessage(private val errorResponse: VirtualCurrencyErrorResponse): OfferWallMessage(5) {
            override fun payload(): String {
                val payloadJsonObj = JSONObject()
                payloadJsonObj.put("Error", errorResponse.error)
                payloadJsonObj.put("ServerErrorMessage", errorResponse.serverErrorMessage)
                payloadJsonObj.put("CurrencyId", errorResponse.currencyId)

                return payloadJsonObj.toString()
            }
        }

        /**
         * The result becomes the message argument of UnitySendMessage: a bare placement id for
         * show and close, JSON text for the rest.
         */
        abstract fun payload(): String
    }
}
