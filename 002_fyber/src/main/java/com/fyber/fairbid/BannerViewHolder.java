/*
 * Keeps a banner view in step with its BannerAdAdapter: on each model change it toggles the
 * loading indicator, moves a loaded banner into the placeholder and swaps which button is enabled.
 * bindListeners registers the observer and click handlers; unbindListeners clears the placeholder
 * and removes the observer.
 */
package com.fyber.fairbid;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.sdk.R;

import java.util.Observer;

public final class BannerViewHolder extends ObservingViewHolder<BannerAdAdapter> {

    /**
     * The observable is cast to BannerAdAdapter, so this observer must only be registered on one.
     */
    public final Observer stateObserver = (o, n) -> onBannerStateChanged((BannerAdAdapter) o);

    public BannerViewHolder(BannerAdAdapter adapter) {
        super(adapter);
    }

    public FrameLayout bannerPlaceholder;

    @Override
    public final void onBannerStateChanged(BannerAdAdapter adapter) {
        View view = rootView;
        if (view == null) {
            return;
        }
        // Refreshed on each change so the click handlers and unbindListeners can clear it.
        bannerPlaceholder = view.findViewById(R.id.banner_placeholder);
        if (adapter.loading) {
            idleView.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            idleView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.INVISIBLE);
        }

        if (adapter.bannerWrapper != null) {
            // Banner is loaded, add it to the placeholder
            if (bannerPlaceholder != null) {
                bannerPlaceholder.removeAllViews();
                BannerWrapper ad = adapter.bannerWrapper;
                View view1 = ad.getRealBannerView();
                ViewParent parent;
                // Android lets a view have only one parent, so the banner is detached from any
                // earlier container first.
                if ((parent = view1.getParent()) != null) {
                    ((ViewGroup) parent).removeView(view1);
                }
                // Example: a 320x50 banner keeps that size and sits centered in a larger
                // placeholder.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ad.getAdWidth(), ad.getAdHeight());
                params.gravity = Gravity.CENTER;
                bannerPlaceholder.addView(view1, params);
            }
            // With a banner present destroy is enabled and request disabled; without one, the
            // reverse.
            if (destroyButton != null) {
                ObservingViewHolder.setEnabled(destroyButton, true);
                ObservingViewHolder.setEnabled(requestButton, false);
            }

        } else {
            if (destroyButton != null) {
                ObservingViewHolder.setEnabled(destroyButton, false);
                ObservingViewHolder.setEnabled(requestButton, true);
            }
        }
    }

    @Override
    public final void bindListeners() {
        model.addObserver(stateObserver);

        requestButton.setOnClickListener((l) -> {
            if (bannerPlaceholder != null) {
                bannerPlaceholder.removeAllViews();
            }
            // Looks the placeholder up again, as the field stays null until a state change has
            // run.
            model.loadBanner(rootView.findViewById(R.id.banner_placeholder));
        });
        destroyButton.setOnClickListener((l) -> {
            if (bannerPlaceholder != null) {
                bannerPlaceholder.removeAllViews();
            }
            model.destroyAd(true);
        });
    }

    @Override
    public final void unbindListeners() {
        if (bannerPlaceholder != null) {
            bannerPlaceholder.removeAllViews();
        }
        bannerPlaceholder = null;
        model.deleteObserver(stateObserver);
    }
}
