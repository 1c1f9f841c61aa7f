/* Stand-in for the Mintegral SDK's MBRewardVideoHandler (ad SDK); only the members this project calls, plus the listener setter and
 * load() a loader needs. load answers on the main thread: loaded unless the unit id contains "nofill" (then the
 * message "No fill"); show reports the show, a click, completion, the end card and the close with a completed
 * view, in that order. The mute mode handlers are given is kept for lastMuteMode(). */
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MBRewardVideoHandler {
    private static volatile int lastMuteMode;

    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private int muteMode;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void playVideoMute(int muteMode) {
        this.muteMode = muteMode;
        lastMuteMode = muteMode;
    }

    /** Stand-in only: the mute mode the last handler was given (0 when none was). */
    public static int lastMuteMode() {
        return lastMuteMode;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            String unitId = ids.getUnitId();
            if (unitId != null && unitId.contains("nofill")) {
                listener.onVideoLoadFail(ids, "No fill");
            } else {
                ready = true;
                listener.onLoadSuccess(ids);
                listener.onVideoLoadSuccess(ids);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(String scenario) {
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
        handler.postDelayed(() -> listener.onVideoAdClicked(ids), 500);
        handler.postDelayed(() -> {
            listener.onVideoComplete(ids);
            listener.onEndcardShow(ids);
            listener.onAdClose(ids, new RewardInfo(true));
        }, 1000);
    }
}
