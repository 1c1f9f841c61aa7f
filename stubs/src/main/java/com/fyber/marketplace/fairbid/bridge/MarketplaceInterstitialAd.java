/* Stand-in for the Marketplace bridge's MarketplaceInterstitialAd (the maker's Marketplace SDK); only the members this project calls.
 * show reports show, then a click half a second later and close a second later, as an ad on screen for a second;
 * an ad shows once. */
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MarketplaceInterstitialAd {
    private final String markup;
    private boolean shown;

    MarketplaceInterstitialAd(String markup) {
        this.markup = markup;
    }

    public boolean isAvailable() {
        return !shown && !markup.isEmpty();
    }

    public void show(Activity activity, MarketplaceInterstitialDisplayEventsListener listener) {
        if (!isAvailable()) {
            listener.onShowError(MarketplaceAdShowError.AD_NOT_READY);
            return;
        }
        shown = true;
        listener.onShow();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(listener::onClick, 500);
        handler.postDelayed(listener::onClose, 1000);
    }
}
