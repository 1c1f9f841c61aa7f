/* Stand-in for the AppLovin SDK's AppLovinInterstitialAd (ad SDK); only the members this project calls.
 * The dialog's showAndRender reports displayed, then clicked half a second later and hidden a second later, as an ad
 * on screen for a second. */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdClickListener clickListener;
            private AppLovinAdDisplayListener displayListener;

            @Override
            public void setAdClickListener(AppLovinAdClickListener listener) {
                this.clickListener = listener;
            }

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                this.displayListener = listener;
            }

            @Override
            public void showAndRender(AppLovinAd ad) {
                if (ad == null) {
                    return;
                }
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
                Handler handler = new Handler(Looper.getMainLooper());
                if (clickListener != null) {
                    handler.postDelayed(() -> clickListener.adClicked(ad), 500);
                }
                if (displayListener != null) {
                    handler.postDelayed(() -> displayListener.adHidden(ad), 1000);
                }
            }
        };
    }
}
