/* Stand-in for the Unity Ads SDK's BannerView (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded unless the placement id contains "nofill" (then BannerErrorCode.NO_FILL);
 * it shows as an orange strip of its size with its placement id; half a second after a loaded banner is attached
 * to a window it reports a click. */
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public abstract static class Listener {
        public Listener() {
        }

        public void onBannerLoaded(BannerView bannerView) {
        }

        public void onBannerClick(BannerView bannerView) {
        }

        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
        }

        public void onBannerLeftApplication(BannerView bannerView) {
        }
    }

    private final String placementId;
    private final UnityBannerSize size;
    private Listener listener;
    private boolean loaded;
    private boolean clickReported;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
        // The creative: a plain coloured strip of the banner's size that names its placement.
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
        setBackgroundColor(Color.rgb(0xFB, 0x8C, 0x00));
        TextView label = new TextView(activity);
        label.setText(placementId);
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getPlacementId() {
        return placementId;
    }

    public UnityBannerSize getSize() {
        return size;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (placementId != null && placementId.contains("nofill")) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill for " + placementId,
                        BannerErrorCode.NO_FILL));
            } else {
                loaded = true;
                listener.onBannerLoaded(this);
                if (isAttachedToWindow()) {
                    reportClick();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportClick();
        }
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }

    private void reportClick() {
        new Handler(Looper.getMainLooper()).postDelayed(this::click, 500);
    }

    private void click() {
        if (!clickReported && listener != null) {
            clickReported = true;
            listener.onBannerClick(this);
        }
    }
}
