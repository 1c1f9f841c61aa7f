/* Stand-in for the Marketplace bridge's MarketplaceBannerAd (the maker's Marketplace SDK); only the members this project calls.
 * showInView renders the markup in a WebView inside the given container, then reports show and click. */
package com.fyber.marketplace.fairbid.bridge;

import android.view.ViewGroup;
import android.webkit.WebView;

public class MarketplaceBannerAd implements MarketplaceBridgeAd {
    private final String markup;
    private final int width;
    private final int height;
    private WebView webView;

    MarketplaceBannerAd(String markup, int width, int height) {
        this.markup = markup;
        this.width = width;
        this.height = height;
    }

    public void showInView(ViewGroup container, MarketplaceBannerDisplayEventsListener listener) {
        webView = new WebView(container.getContext());
        webView.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null);
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onShow();
        listener.onClick();
    }

    public int getAdHeight() {
        return height;
    }

    public int getAdWidth() {
        return width;
    }

    public boolean canRefresh() {
        return true;
    }

    public void destroy() {
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }
}
