/* Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial (ad SDK); only the members this project calls.
 * preload answers on the main thread: an ad unless the zone id contains "nofill" (then error 204, no fill);
 * show reports displayed and playback began, half a second later clicked, and a second later playback ended, the
 * verified reward and hidden, as an ad on screen for a second. */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd loaded) {
                ad = loaded;
                if (listener != null) {
                    listener.adReceived(loaded);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (listener != null) {
                    listener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * The context is ignored, and nothing is put on screen. AppLovin's show uses it to present the
     * ad, so here only the callbacks mark the ad as shown.
     */
    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        if (displayListener != null) {
            displayListener.adDisplayed(shown);
        }
        if (playbackListener != null) {
            playbackListener.videoPlaybackBegan(shown);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        if (clickListener != null) {
            // A click is always reported half a second in. AppLovin reports one only when the user
            // taps.
            handler.postDelayed(() -> clickListener.adClicked(shown), 500);
        }
        handler.postDelayed(() -> ended(shown, rewardListener, playbackListener, displayListener), 1000);
    }

    private void ended(AppLovinAd shown, AppLovinAdRewardListener rewardListener,
                       AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
        if (playbackListener != null) {
            // Always reports the video as 100 percent watched and fully completed, however it was
            // shown.
            playbackListener.videoPlaybackEnded(shown, 100.0, true);
        }
        if (rewardListener != null) {
            Map<String, String> response = new HashMap<>();
            response.put("zone_id", zoneId);
            rewardListener.userRewardVerified(shown, response);
        }
        if (displayListener != null) {
            displayListener.adHidden(shown);
        }
    }
}
