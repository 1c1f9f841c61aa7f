/* Stand-in for the Mintegral SDK's MBBidInterstitialVideoHandler (ad SDK); only the members this project calls, plus the listener setter and
 * loadFromBid() a loader needs. loadFromBid answers on the main thread: loaded unless the unit id contains "nofill" (then the
 * message "No fill"); showFromBid reports the show, a click, completion, the end card and the close, in that order. */
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBBidInterstitialVideoHandler {
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private int muteMode;
    private boolean ready;

    public MBBidInterstitialVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void playVideoMute(int muteMode) {
        this.muteMode = muteMode;
    }

    public void loadFromBid(String bidToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            String unitId = ids.getUnitId();
            if (unitId != null && unitId.contains("nofill")) {
                listener.onResourceLoadFail(ids, "No fill");
            } else {
                ready = true;
                listener.onLoadCampaignSuccess(ids);
                listener.onResourceLoadSuccess(ids);
            }
        });
    }

    public boolean isBidReady() {
        return ready;
    }

    public void showFromBid() {
        if (listener == null) {
            return;
        }
        if (!ready) {
            listener.onShowFail(ids, "The ad is not ready");
            return;
        }
        ready = false;
        listener.onAdShow(ids);
        // As an ad on screen: the click half a second in, the rest after a second.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onAdClicked(ids), 500);
        handler.postDelayed(() -> {
            listener.onVideoComplete(ids);
            listener.onEndcardShow(ids);
            listener.onAdClose(ids, new RewardInfo(true));
        }, 1000);
    }
}
