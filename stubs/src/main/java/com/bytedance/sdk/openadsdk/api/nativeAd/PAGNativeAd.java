/* Stand-in for the Pangle SDK's PAGNativeAd (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the slot id contains "nofill" (then error 20001, no ad);
 * registering the views reports showed and a click. */
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PAGNativeAd {
    private final PAGNativeAdData nativeAdData;

    private PAGNativeAd(PAGNativeAdData nativeAdData) {
        this.nativeAdData = nativeAdData;
    }

    public static void loadAd(String slotId, PAGNativeRequest request, PAGNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slotId != null && slotId.contains("nofill")) {
                listener.onError(20001, "No ad");
            } else {
                listener.onAdLoaded(new PAGNativeAd(new PAGNativeAdData(slotId)));
            }
        });
    }

    public PAGNativeAdData getNativeAdData() {
        return nativeAdData;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           View dislikeView, PAGNativeAdInteractionListener listener) {
        if (listener != null) {
            listener.onAdShowed();
            listener.onAdClicked();
        }
    }
}
