/* Stand-in for the Verve HyBid SDK's HyBid entry point (ad SDK); only the members this project calls.
 * initialize reports success on the main thread; the request signal is built from the app token given there. The
 * COPPA flag and audio state it is given are kept, and read back by their getters (the host's checks). */
package net.pubnative.lite.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.vpaid.enums.AudioState;

public class HyBid {
    public static final String HYBID_VERSION = "2.15.0";

    public interface InitialisationListener {
        void onInitialisationFinished(boolean success);
    }

    private static final UserDataManager userDataManager = new UserDataManager();
    private static volatile String appToken;
    private static boolean coppaEnabled;
    private static boolean testMode;
    private static AudioState videoAudioStatus = AudioState.ON;

    public static void initialize(String token, Application application, InitialisationListener listener) {
        appToken = token;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitialisationFinished(true);
            }
        });
    }

    public static void setCoppaEnabled(boolean enabled) {
        coppaEnabled = enabled;
    }

    public static boolean isCoppaEnabled() {
        return coppaEnabled;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static String getCustomRequestSignalData() {
        String token = appToken;
        return token == null ? null : "hybid-signal:" + token;
    }

    public static UserDataManager getUserDataManager() {
        return userDataManager;
    }

    public static void setVideoAudioStatus(AudioState state) {
        videoAudioStatus = state;
    }

    public static AudioState getVideoAudioStatus() {
        return videoAudioStatus;
    }
}
