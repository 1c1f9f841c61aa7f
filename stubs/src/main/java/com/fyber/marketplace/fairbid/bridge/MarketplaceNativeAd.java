/* Stand-in for the Marketplace bridge's MarketplaceNativeAd (the maker's Marketplace SDK); only the members this project calls.
 * The assets are read from the markup when it is a JSON object (keys title, description, cta, advertiser, price,
 * rating, icon, media_aspect_ratio); registering the views reports show and click. */
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.inneractive.sdk.external.MediaView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Markup that is not a JSON object leaves the assets empty, so every getter returns null; a rating
 * or aspect-ratio key whose value is not numeric gives NaN, and show and click fire only if a
 * listener was set before registerViewsForInteraction.
 */
public class MarketplaceNativeAd implements MarketplaceBridgeAd {
    private final JSONObject assets;
    private MediaView mediaView;
    private MarketplaceNativeDisplayEventsListener displayEventsListener;

    MarketplaceNativeAd(Context context, String markup) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(markup);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.assets = parsed;
    }

    private String asset(String key) {
        return assets.has(key) ? assets.optString(key) : null;
    }

    private Float number(String key) {
        return assets.has(key) ? (float) assets.optDouble(key) : null;
    }

    public String getAdTitle() {
        return asset("title");
    }

    public String getAdDescription() {
        return asset("description");
    }

    public String getAdCallToAction() {
        return asset("cta");
    }

    public String getAdvertiserName() {
        return asset("advertiser");
    }

    public String getPrice() {
        return asset("price");
    }

    public Float getRating() {
        return number("rating");
    }

    public String getAppIcon() {
        return asset("icon");
    }

    public Float getMediaAspectRatio() {
        return number("media_aspect_ratio");
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void bindMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void setDisplayEventsListener(MarketplaceNativeDisplayEventsListener listener) {
        this.displayEventsListener = listener;
    }

    public void registerViewsForInteraction(ViewGroup container, MediaView mediaView, View adChoicesView,
                                            List<View> clickableViews) {
        if (displayEventsListener != null) {
            displayEventsListener.onShow();
            displayEventsListener.onClick();
        }
    }

    public void destroy() {
        mediaView = null;
        displayEventsListener = null;
    }
}
