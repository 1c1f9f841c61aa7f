/*
 * Bridges a Unity game to the FairBid SDK. Static methods, called from Unity with plain strings,
 * numbers and JSON-encoded strings, turn their arguments into SDK calls on the current Unity
 * activity. The nested listener classes turn SDK events back into JSON messages sent with
 * UnityPlayer.UnitySendMessage. start must run first: it configures and starts the SDK and
 * installs the FairBid, interstitial, rewarded and banner listeners. Every event message goes to a
 * method named InvokeCallback on a game object chosen by event kind, with a callback field naming
 * the event. Many wrappers log a RuntimeException and then rethrow it, so the caller still sees
 * the failure.
 */
package com.fyber.fairbid.sdk.extensions.unity3d;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.DebugFlags;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.FairBidListener;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.ImpressionDataExt;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.LossNotificationReason;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.ShowOptions;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.fairbid.ads.mediation.MediatedNetworkKt;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.http.requests.UrlParametersProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.FairBidInternal;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;
import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UnityHelper {
    /**
     * Shared parser for setUserBirthDate, expecting year, month and day separated by slashes. It
     * uses an English locale, so parsing does not follow the device language.
     */
    public static DateFormat birthdateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);

    /**
     * Runs only while FairBid.hasStarted is false, so later calls do nothing. mode is a bit mask:
     * value 1 disables auto requesting, value 2 disables the advertising ID and value 4 marks the
     * user as a child. For example, mode 5 (1 + 4) disables auto requesting and flags a child but
     * keeps the advertising ID.
     */
    public static void start(String appId, int mode, String customParameters) {
        if (!FairBid.hasStarted()) {
            try {
                Framework.framework = "unity3d";
                FairBid fairBid = FairBid.configureForAppId(appId);
                fairBid.withFairBidListener(new UnityFairBidListener());
                if (((mode & 1) == 1)) {
                    fairBid.disableAutoRequesting();
                }
                if (((mode & 2) == 2)) {
                    fairBid.disableAdvertisingId();
                }
                if (((mode & 4) == 4)) {
                    fairBid.setUserAChild(true);
                }
                // customParameters is a JSON string, and a null or empty map adds nothing.
                // Otherwise all its entries go to the URL parameters provider, and the
                // plugin_framework_version and plugin_sdk_version entries also set the Framework
                // versions; Map.get leaves a version null when its key is absent.
                Map<String, String> frameworkParameters = Utils.getMapFromJsonString(customParameters);
                if (frameworkParameters != null && !frameworkParameters.isEmpty()) {
                    ((UrlParametersProvider) FairBidInternal.INSTANCE.getServiceLocator().getUrlParametersProvider().getValue()).addCustomParameters(frameworkParameters);
                    Framework.frameworkVersion = frameworkParameters.get("plugin_framework_version");
                    Framework.pluginVersion = frameworkParameters.get("plugin_sdk_version");
                }
                // The FairBid listener is attached before start, but the ad listeners below are
                // set only after start returns. An exception anywhere in this block skips them and
                // is logged, then rethrown.
                fairBid.start(UnityPlayer.currentActivity);
                Interstitial.setInterstitialListener(new UnityInterstitialListener());
                Rewarded.setRewardedListener(new UnityRewardedListener());
                Banner.setBannerListener(new UnityBannerListener());
            } catch (RuntimeException e) {
                Logger.error("Exception in start", e);
                throw e;
            }
        }
    }

    /**
     * Shows an interstitial on the current Unity activity. Custom parameters, given as a JSON
     * string, go through ShowOptions only when they parse to a non-empty map; otherwise the plain
     * show overload is used.
     */
    public static void showInterstitial(@NonNull String placementId, String customParameters) {
        try {
            Map<String, String> map;
            if ((map = Utils.getMapFromJsonString(customParameters)) != null && !map.isEmpty()) {
                ShowOptions showOptions;
                (showOptions = new ShowOptions()).setCustomParameters(map);
                Interstitial.show(placementId, showOptions, UnityPlayer.currentActivity);
            } else {
                Interstitial.show(placementId, UnityPlayer.currentActivity);
            }
        } catch (RuntimeException e) {
            Logger.error("Exception in showInterstitial", e);
            throw e;
        }
    }

    /**
     * Same flow as showInterstitial, for rewarded placements.
     */
    public static void showRewarded(@NonNull String placementId, String customParameters) {
        try {
            Map<String, String> rewardedCustomParameters;
            if ((rewardedCustomParameters = Utils.getMapFromJsonString(customParameters)) != null && !rewardedCustomParameters.isEmpty()) {
                ShowOptions showOptions = new ShowOptions();
                showOptions.setCustomParameters(rewardedCustomParameters);
                Rewarded.show(placementId, showOptions, UnityPlayer.currentActivity);
            } else {
                Rewarded.show(placementId, UnityPlayer.currentActivity);
            }
        } catch (RuntimeException e) {
            Logger.error("Exception in showRewarded", e);
            throw e;
        }
    }

    /**
     * adType and lossNotification must be exact enum constant names, because valueOf throws
     * IllegalArgumentException for any other text and nothing here catches it. Only rewarded and
     * interstitial ads accept a loss notice; any other type is just logged at debug level.
     */
    public static void notifyLoss(String adType, String placementId, String lossNotification) {
        Constants.AdType adTypeFromString = Constants.AdType.valueOf(adType);
        LossNotificationReason valueOf = LossNotificationReason.valueOf(lossNotification);
        switch (adTypeFromString) {
            case REWARDED:
                Rewarded.notifyLoss(placementId, valueOf);
                return;
            case INTERSTITIAL:
                Interstitial.notifyLoss(placementId, valueOf);
                return;
            default:
                Logger.debug("AdType " + adTypeFromString + " does not support the `notifyLoss` method");
        }
    }

    /**
     * Opens the SDK test suite on the current Unity activity.
     */
    public static void showNetworkActivity() {
        try {
            FairBid.showTestSuite(UnityPlayer.currentActivity);
        } catch (RuntimeException e) {
            Logger.error("Exception in showNetworkActivity", e);
            throw e;
        }
    }

    /**
     * Each privacy setter below forwards its value to UserInfo together with the current Unity
     * activity, logging and rethrowing any RuntimeException.
     */
    public static void setGdprConsent(boolean gdprConsent) {
        try {
            UserInfo.setGdprConsent(gdprConsent, UnityPlayer.currentActivity);
        } catch (RuntimeException e) {
            Logger.error("Exception in setGdprConsent", e);
            throw e;
        }
    }

    public static void setIabUsPrivacyString(String usPrivacyString) {
        try {
            UserInfo.setIabUsPrivacyString(usPrivacyString, UnityPlayer.currentActivity);
        } catch (RuntimeException e) {
            Logger.error("Exception in iabUsPrivacyString", e);
            throw e;
        }
    }

    public static void clearIabUsPrivacyString() {
        try {
            UserInfo.clearIabUsPrivacyString(UnityPlayer.currentActivity);
        } catch (RuntimeException e) {
            Logger.error("Exception in clearIabUsPrivacyString", e);
            throw e;
        }
    }

    public static void setLgpdConsent(boolean lgpdConsent) {
        try {
            UserInfo.setLgpdConsent(lgpdConsent, UnityPlayer.currentActivity);
        } catch (RuntimeException e) {
            Logger.error("Exception in setLgpdConsent", e);
            throw e;
        }
    }

    /**
     * placement selects the top position when it equals top in any letter case; any other value,
     * or null, keeps the default position. refreshMode is uppercased and matched to a RefreshMode
     * constant name; an unknown name is logged and ignored, so the banner still shows without a
     * refresh mode set.
     */
    public static void showBanner(@NonNull String placementId, String placement, boolean adaptive, String refreshMode) {
        try {
            BannerOptions bannerOptions;
            bannerOptions = new BannerOptions();
            if (placement != null && placement.toLowerCase(Locale.US).equals("top")) {
                bannerOptions.placeAtTheTop();
            }

            if (refreshMode != null) {
                try {
                    bannerOptions.setRefreshMode(BannerOptions.RefreshMode.valueOf(refreshMode.toUpperCase(Locale.getDefault())));
                } catch (IllegalArgumentException ignored) {
                    Logger.warn("Refresh mode could not be parsed: " + refreshMode);
                }
            }
            bannerOptions.setAdaptive(adaptive);
            Banner.show(placementId, bannerOptions, UnityPlayer.currentActivity);
        } catch (RuntimeException e) {
            Logger.error("Exception in showBanner", e);
            throw e;
        }
    }

    /**
     * Turns on both SDK debug logging and the DebugFlags switch; nothing in this class turns
     * either off.
     */
    public static void showDebugLogs() {
        try {
            Logger.setDebugLogging(true);
            DebugFlags.enabled = true;
        } catch (RuntimeException e) {
            Logger.error("Exception in showDebugLogs", e);
            throw e;
        }
    }

    /**
     * gender must match a Gender constant name exactly. An unmatched name is logged, and setGender
     * is not called.
     */
    public static void setUserGender(String gender) {
        try {
            UserInfo.setGender(Gender.valueOf(gender));
        } catch (IllegalArgumentException ignored) {
            Logger.warn("Gender could not be parsed: " + gender);
        }
    }

    /**
     * Builds a Location with the provider name manual from the latitude, longitude, accuracy,
     * speed and float altitude given, then hands it to UserInfo.
     */
    public static void setUserLocation(float lat, float lon, float accuracy, float isoSpeedMetersPerSecond, float altitude, double isoAltitudeMeters) {
        Location location = new Location("manual");
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(accuracy);
        location.setSpeed(isoSpeedMetersPerSecond);
        location.setAltitude(altitude);
        UserInfo.setLocation(location);
    }

    public static void setUserPostalCode(String postalCode) {
        UserInfo.setPostalCode(postalCode);
    }

    /**
     * A null birthdate is passed on as null. Text the yyyy/MM/dd parser rejects is logged, and
     * setBirthDate is not called.
     */
    public static void setUserBirthDate(String birthdate) {
        try {
            UserInfo.setBirthDate(birthdate == null ? null : birthdateFormat.parse(birthdate));
        } catch (ParseException ignored) {
            Logger.warn("Birthday could not be parsed: " + birthdate);
        }
    }

    public static void setUserId(String userId) {
        UserInfo.setUserId(userId);
    }

    /**
     * Returns null for a null impression; otherwise it converts the SDK's impression data map into
     * a JSONObject that can be embedded in Unity messages.
     */
    @Nullable
    public static JSONObject getImpressionDataJson(@Nullable ImpressionData impression) {
        if (impression == null) {
            return null;
        }

        Map<String, Object> impressionDataMap = ImpressionDataExt.getImpressionDataMap(impression);
        return new JSONObject(impressionDataMap);
    }

    /**
     * adType must be lowercase rewarded or interstitial; any other value is logged and yields
     * null. A placement with no impression data also yields null, and otherwise the result is the
     * impression JSON as a string.
     */
    @Nullable
    public static String getImpressionData(String adType, String placementId) {
        String jsonImpression;
        Logger.debug(
                String.format(Locale.ENGLISH,
                        "Calling getImpressionData from Unity with the following params\n" +
                                "ad type -> %s\n" +
                                "placement id -> %s", adType, placementId));
        ImpressionData impressionData = null;

        switch (adType) {
            case "rewarded":
                impressionData = Rewarded.getImpressionData(placementId);
                break;
            case "interstitial":
                impressionData = Interstitial.getImpressionData(placementId);
                break;
            default:
                Logger.debug("Unknown ad type - " + adType);
                break;
        }
        JSONObject jsonObject = getImpressionDataJson(impressionData);
        if (jsonObject != null) {
            jsonImpression = jsonObject.toString();
        } else {
            jsonImpression = null;
        }
        return jsonImpression;
    }

    /**
     * Packs the placement, callback name, error, impression data and request ID into one JSON
     * string and sends it to InvokeCallback on the named game object. Listeners pass empty strings
     * for error and request ID when they have none.
     */
    public static void sendCallbackMessage(String placementGameObjectName, String methodName, String placementId, String error, String requestId, @Nullable JSONObject impressionData) {
        Map<String, Object> map = new HashMap<>();
        map.put("placement_id", placementId);
        map.put("callback", methodName);
        map.put("error", error);
        map.put("impression_data", impressionData);
        map.put("request_id", requestId);
        String json = new JSONObject(map).toString();
        Logger.format("(UNITY) Sending message to %s: %s: %s", placementGameObjectName, "InvokeCallback", json);
        UnityPlayer.UnitySendMessage(placementGameObjectName, "InvokeCallback", json);
    }

    /**
     * Sends SDK-wide events to the FairBid game object. The network name is mapped through
     * renamedNetworks, its spaces become underscores and it is uppercased, so an unrenamed name
     * such as Ad Network arrives as AD_NETWORK. A null network leaves the network key out, and
     * code carries an extra value as text.
     */
    public static void sendNetworkCallbackMessage(String methodName, MediatedNetwork network, String error, String errorCode) {
        String placementGameObjectName = "FairBid";
        String methodName1 = "InvokeCallback";
        Map<String, Object> map;
        (map = new HashMap<>()).put("callback", methodName);
        if (network != null) {
            map.put("network", MediatedNetworkKt.renamedNetworks(network.getName()).replaceAll(" ", "_").toUpperCase(Locale.US));
        }
        map.put("error", error);
        map.put("code", errorCode);
        String json = new JSONObject(map).toString();
        Logger.format("(UNITY) Sending message to %s: %s: %s", placementGameObjectName, methodName1, json);
        UnityPlayer.UnitySendMessage(placementGameObjectName, methodName1, json);
    }

    /**
     * Forwards rewarded ad events to the FairBidRewarded game object. Only show and failed carry
     * impression data, and only request_start carries a request ID.
     */
    public static final class UnityRewardedListener implements RewardedListener {

        public static void sendRewardedEvent(String methodName, @NonNull String placementId, @Nullable JSONObject impressionData) {
            UnityHelper.sendCallbackMessage("FairBidRewarded", methodName, placementId, "", "", impressionData);
        }

        @Override
        public void onShow(@NonNull String placementId, @NonNull ImpressionData impression) {
            sendRewardedEvent("show", placementId, getImpressionDataJson(impression));
        }

        @Override
        public void onClick(@NonNull String placementId) {
            sendRewardedEvent("click", placementId, null);
        }

        @Override
        public void onHide(@NonNull String placementId) {
            sendRewardedEvent("hide", placementId, null);
        }

        @Override
        public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impression) {
            sendRewardedEvent("failed", placementId, getImpressionDataJson(impression));
        }

        @Override
        public void onAvailable(@NonNull String placementId) {
            sendRewardedEvent("available", placementId, null);
        }

        @Override
        public void onUnavailable(@NonNull String placementId) {
            sendRewardedEvent("unavailable", placementId, null);
        }

        /**
         * The completion flag picks one of two callback names, so the result travels in the
         * callback name rather than in a separate field.
         */
        @Override
        public void onCompletion(@NonNull String placementId, boolean completed) {
            if (completed) {
                sendRewardedEvent("rewarded_result_complete", placementId, null);
            } else {
                sendRewardedEvent("rewarded_result_incomplete", placementId, null);
            }
        }

        @Override
        public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
            UnityHelper.sendCallbackMessage("FairBidRewarded", "request_start", placementId, "", requestId, null);
        }
    }

    /**
     * Interstitial counterpart of UnityRewardedListener, sending to FairBidInterstitial; it has no
     * completion callback.
     */
    public static final class UnityInterstitialListener implements InterstitialListener {

        public static void sendInterstitialEvent(String methodName, @NonNull String placementId, @Nullable JSONObject impressionData) {
            UnityHelper.sendCallbackMessage("FairBidInterstitial", methodName, placementId, "", "", impressionData);
        }

        @Override
        public void onShow(@NonNull String placementId, @NonNull ImpressionData impression) {
            sendInterstitialEvent("show", placementId, getImpressionDataJson(impression));
        }

        @Override
        public void onClick(@NonNull String placementId) {
            sendInterstitialEvent("click", placementId, null);
        }

        @Override
        public void onHide(@NonNull String placementId) {
            sendInterstitialEvent("hide", placementId, null);
        }

        @Override
        public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impression) {
            sendInterstitialEvent("failed", placementId, getImpressionDataJson(impression));
        }

        @Override
        public void onAvailable(@NonNull String placementId) {
            sendInterstitialEvent("available", placementId, null);
        }

        @Override
        public void onUnavailable(@NonNull String placementId) {
            sendInterstitialEvent("unavailable", placementId, null);
        }

        @Override
        public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
            sendCallbackMessage("FairBidInterstitial", "request_start", placementId, "", requestId, null);
        }
    }

    /**
     * Relays mediation and per-network start events through sendNetworkCallbackMessage.
     * Mediation-wide events pass a null network, and on mediation failure the count of fully
     * started matched adapters is sent as the code string.
     */
    public static final class UnityFairBidListener implements FairBidListener {
        @Override
        public void onNetworkStarted(@NonNull MediatedNetwork network) {
            UnityHelper.sendNetworkCallbackMessage("network_started", network, "", "");
        }

        @Override
        public void onNetworkFailedToStart(@NonNull MediatedNetwork network, @NonNull String errorDescription) {
            UnityHelper.sendNetworkCallbackMessage("network_failed_to_start", network, errorDescription, "");
        }

        @Override
        public void mediationStarted() {
            UnityHelper.sendNetworkCallbackMessage("mediation_started", null, "", "");
        }

        @Override
        public void mediationFailedToStart(@NonNull String errorDescription, int matchedAdaptersFullyStarted) {
            UnityHelper.sendNetworkCallbackMessage("mediation_failed_to_start", null, errorDescription, String.valueOf(matchedAdaptersFullyStarted));
        }
    }

    /**
     * Relays banner events to the FairBidBanner game object; only errors fill the error field,
     * with the BannerError message.
     */
    public static final class UnityBannerListener implements BannerListener {
        @Override
        public void onError(@NonNull String placementId, BannerError error) {
            UnityHelper.sendCallbackMessage("FairBidBanner", "error", placementId, error.getErrorMessage(), "", null);
        }

        @Override
        public void onLoad(@NonNull String placementId) {
            UnityHelper.sendCallbackMessage("FairBidBanner", "loaded", placementId, "", "", null);
        }

        @Override
        public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
            UnityHelper.sendCallbackMessage("FairBidBanner", "show", placementId, "", "", getImpressionDataJson(impressionData));
        }

        @Override
        public void onClick(@NonNull String placementId) {
            UnityHelper.sendCallbackMessage("FairBidBanner", "click", placementId, "", "", null);
        }

        @Override
        public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
            sendCallbackMessage("FairBidBanner", "request_start", placementId, "", requestId, null);
        }
    }
}
