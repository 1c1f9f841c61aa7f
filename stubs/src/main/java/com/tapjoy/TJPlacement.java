/* Stand-in for the Tapjoy SDK's TJPlacement (ad SDK); only the members this project calls.
 * requestContent answers on the main thread: request success, with content available (then content ready) unless the
 * placement name contains "nofill"; showContent reports show, then video start and a click half a second later,
 * then video completion and dismissal after a second (the video callbacks go to the listener set with Tapjoy.setVideoListener). */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private String mediationName;
    private String adapterVersion;
    private HashMap<String, String> auctionData;
    private boolean contentAvailable;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            contentAvailable = name != null && !name.contains("nofill");
            if (listener == null) {
                return;
            }
            listener.onRequestSuccess(this);
            if (contentAvailable) {
                contentReady = true;
                listener.onContentReady(this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady || listener == null) {
            return;
        }
        contentReady = false;
        contentAvailable = false;
        listener.onContentShow(this);
        // As an ad on screen: the click half a second in, the dismissal after a second.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            TJVideoListener videoListener = Tapjoy.videoListener();
            if (videoListener != null) {
                videoListener.onVideoStart();
            }
            listener.onClick(this);
        }, 500);
        handler.postDelayed(() -> {
            TJVideoListener videoListener = Tapjoy.videoListener();
            if (videoListener != null) {
                videoListener.onVideoComplete();
            }
            listener.onContentDismiss(this);
        }, 1000);
    }
}
