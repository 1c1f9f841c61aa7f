/* Stand-in for the Mintegral SDK's MBBannerView (ad SDK); only the members this project calls, plus load() and
 * loadFromBid() a loader needs. A load answers on the main thread: loaded unless the unit id contains "nofill" (then
 * the message "No fill"); once a loaded banner is attached to a window it reports the impression and a click. */
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private MBridgeIds ids;
    private BannerSize bannerSize;
    private BannerAdListener listener;
    private int refreshTime;
    private boolean loaded;
    private boolean impressionReported;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize bannerSize, String placementId, String unitId) {
        this.bannerSize = bannerSize;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setRefreshTime(int seconds) {
        this.refreshTime = seconds;
    }

    public void load() {
        answerLoad();
    }

    public void loadFromBid(String bidToken) {
        answerLoad();
    }

    private void answerLoad() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null || ids == null) {
                return;
            }
            String unitId = ids.getUnitId();
            if (unitId != null && unitId.contains("nofill")) {
                listener.onLoadFailed(ids, "No fill");
            } else {
                loaded = true;
                listener.onLoadSuccessed(ids);
                if (isAttachedToWindow()) {
                    reportImpression();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportImpression();
        }
    }

    private void reportImpression() {
        if (!impressionReported && listener != null) {
            impressionReported = true;
            listener.onLogImpression(ids);
            listener.onClick(ids);
        }
    }

    public void release() {
        loaded = false;
        listener = null;
    }
}
