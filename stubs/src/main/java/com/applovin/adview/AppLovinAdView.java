/* Stand-in for the AppLovin SDK's AppLovinAdView (ad SDK); only the members this project calls.
 * loadNextAd answers on the main thread: an ad unless the zone id contains "nofill" (then error 204, no fill);
 * once a loaded banner is attached to a window it reports adDisplayed and a click. */
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    private final AppLovinSdk sdk;
    private final String zoneId;
    private AppLovinAdLoadListener adLoadListener;
    private AppLovinAdClickListener adClickListener;
    private AppLovinAdDisplayListener adDisplayListener;
    private AppLovinAd ad;
    private boolean displayed;

    /**
     * The size argument is ignored here, whereas AppLovin's view is laid out for the given size.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.sdk = sdk;
        this.zoneId = zoneId;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.adLoadListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.adClickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.adDisplayListener = listener;
    }

    public void loadNextAd() {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd loaded) {
                ad = loaded;
                if (adLoadListener != null) {
                    adLoadListener.adReceived(loaded);
                }
                if (isAttachedToWindow()) {
                    display();
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (adLoadListener != null) {
                    adLoadListener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null) {
            display();
        }
    }

    public void destroy() {
        ad = null;
        adLoadListener = null;
        adClickListener = null;
        adDisplayListener = null;
    }

    /**
     * Reports a click right after the display, with no user tap. AppLovin's view reports adClicked
     * only when the user taps the ad.
     */
    private void display() {
        if (displayed) {
            return;
        }
        displayed = true;
        if (adDisplayListener != null) {
            adDisplayListener.adDisplayed(ad);
        }
        if (adClickListener != null) {
            adClickListener.adClicked(ad);
        }
    }
}
