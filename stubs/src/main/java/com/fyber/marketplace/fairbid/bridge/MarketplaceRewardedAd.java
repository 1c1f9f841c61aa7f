/* Stand-in for the Marketplace bridge's MarketplaceRewardedAd (the maker's Marketplace SDK); only the members this project calls.
 * show reports show, click, reward and close in that order; an ad shows once. */
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;

public class MarketplaceRewardedAd {
    private final String markup;
    private boolean shown;

    MarketplaceRewardedAd(String markup) {
        this.markup = markup;
    }

    public boolean isAvailable() {
        return !shown && !markup.isEmpty();
    }

    public void show(Activity activity, MarketplaceRewardedDisplayEventsListener listener) {
        if (!isAvailable()) {
            listener.onShowError(MarketplaceAdShowError.AD_NOT_READY);
            return;
        }
        shown = true;
        listener.onShow();
        listener.onClick();
        listener.onReward();
        listener.onClose();
    }
}
