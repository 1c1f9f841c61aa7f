/* Stand-in for the Marketplace bridge's MarketplaceBridge (the maker's Marketplace SDK); only the members this project calls.
 * It renders the auction response's markup ("ad" -> "markup"): a load succeeds when the markup is non-empty and
 * fails with MISSING_ADM otherwise; load callbacks arrive on the main thread. */
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

/**
 * All four load methods read the markup at once through adOf, which turns a null response or a
 * missing "ad" object into an empty one, and post the result to the main looper, so the listener
 * never fires inside the load call itself; a banner with no width or height gets 320 by 50.
 */
public final class MarketplaceBridge {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean muted;

    private MarketplaceBridge(Context context) {
        this.context = context;
    }

    public static MarketplaceBridge initialize(Context context, String appId, String sdkVersion, boolean loggingEnabled) {
        return new MarketplaceBridge(context);
    }

    public static String getVersion() {
        return "8.5.1";
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public MarketplaceAuctionParameters getAuctionParameters(String placementId) {
        return new MarketplaceAuctionParameters(context);
    }

    public void loadBannerAd(String placementId, JSONObject auctionResponse, Map<String, String> headers,
                             MarketplaceBannerListener listener) {
        JSONObject ad = adOf(auctionResponse);
        String markup = ad.optString("markup", "");
        mainHandler.post(() -> {
            if (markup.isEmpty()) {
                listener.onAdLoadFailed(MarketplaceAdLoadError.MISSING_ADM);
            } else {
                listener.onAdLoaded(new MarketplaceBannerAd(markup, ad.optInt("width", 320), ad.optInt("height", 50)));
            }
        });
    }

    public void loadInterstitialAd(String placementId, JSONObject auctionResponse, Map<String, String> headers,
                                   MarketplaceInterstitialListener listener) {
        String markup = adOf(auctionResponse).optString("markup", "");
        mainHandler.post(() -> {
            if (markup.isEmpty()) {
                listener.onAdLoadFailed(MarketplaceAdLoadError.MISSING_ADM);
            } else {
                listener.onAdLoaded(new MarketplaceInterstitialAd(markup));
            }
        });
    }

    public void loadRewardedAd(String placementId, JSONObject auctionResponse, Map<String, String> headers,
                               MarketplaceRewardedListener listener) {
        String markup = adOf(auctionResponse).optString("markup", "");
        mainHandler.post(() -> {
            if (markup.isEmpty()) {
                listener.onAdLoadFailed(MarketplaceAdLoadError.MISSING_ADM);
            } else {
                listener.onAdLoaded(new MarketplaceRewardedAd(markup));
            }
        });
    }

    public void loadNativeAd(String placementId, JSONObject auctionResponse, Map<String, String> headers,
                             MarketplaceNativeListener listener) {
        String markup = adOf(auctionResponse).optString("markup", "");
        mainHandler.post(() -> {
            if (markup.isEmpty()) {
                listener.onAdLoadFailed(MarketplaceAdLoadError.MISSING_ADM);
            } else {
                listener.onAdLoaded(new MarketplaceNativeAd(context, markup));
            }
        });
    }

    private static JSONObject adOf(JSONObject auctionResponse) {
        JSONObject ad = auctionResponse == null ? null : auctionResponse.optJSONObject("ad");
        return ad == null ? new JSONObject() : ad;
    }
}
