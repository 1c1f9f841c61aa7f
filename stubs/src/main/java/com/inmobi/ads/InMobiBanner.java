/* Stand-in for the InMobi SDK's InMobiBanner (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded, unless the bid markup given contains "nofill" (then NO_FILL) (InMobi
 * placement ids are numbers); once a loaded banner is attached to a window it reports the impression and a click. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends FrameLayout {
    private final long placementId;
    private Map<String, String> extras = new HashMap<>();
    private boolean autoRefresh = true;
    private BannerAdEventListener listener;
    private boolean loaded;
    private boolean impressionReported;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setEnableAutoRefresh(boolean enable) {
        this.autoRefresh = enable;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load(byte[] markup) {
        answer(markup != null && new String(markup, StandardCharsets.UTF_8).contains("nofill"));
    }

    public void load(Context context) {
        answer(false);
    }

    private void answer(boolean noFill) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (noFill) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL,
                        "No fill"));
            } else {
                loaded = true;
                listener.onAdLoadSucceeded(this, new AdMetaInfo(String.valueOf(placementId)));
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
            listener.onAdImpression(this);
            listener.onAdClicked(this, new HashMap<>());
        }
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
