/* Stand-in for the Bigo Ads SDK's BigoAdSdk (ad SDK); only the members this project calls.
 * initialize keeps the application context (banner views are built with it) and reports success on the main thread;
 * the bidder token is built from the app id given at initialization; the user consents it is given are kept. */
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {
    public interface InitListener {
        void onInitialized();
    }

    private static volatile String appId;
    private static volatile Context appContext;
    private static final Map<ConsentOptions, Boolean> consents = new EnumMap<>(ConsentOptions.class);

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            appId = config.getAppId();
            if (listener != null) {
                listener.onInitialized();
            }
        });
    }

    public static String getSDKVersionName() {
        return "4.1.2";
    }

    public static synchronized void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        consents.put(option, consent);
    }

    /** Stand-in only: the consent last given for option, or null. */
    public static synchronized Boolean consent(ConsentOptions option) {
        return consents.get(option);
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getBidderToken() {
        String id = appId;
        return id == null ? null : "bigo-bidder-token:" + id;
    }
}
