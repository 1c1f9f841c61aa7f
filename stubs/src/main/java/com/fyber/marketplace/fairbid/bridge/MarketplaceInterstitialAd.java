/* Stand-in for the Marketplace bridge's MarketplaceInterstitialAd (the maker's Marketplace SDK); only the members this project calls.
 * show reports show, click and close in that order; an ad shows once. */
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;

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
        listener.onClick();
        listener.onClose();
    }
}
