/*
 * A network's banner view as the banner container shows it: its view and size, whether it can be
 * refreshed or reused, and a callback for size changes.
 */
package com.fyber.fairbid.common.banner;

import android.view.View;

public interface BannerWrapper {
    interface OnSizeChangeListener {
        void onSizeChange(int width, int height);
    }

    View getRealBannerView();

    int getAdWidth();

    int getAdHeight();

    boolean destroyBanner(boolean canBeReused);

    void setSizeChangeListener(OnSizeChangeListener listener);

    boolean isUsingFullWidth();

    boolean canRefresh();

    boolean isViewAvailable();

    default void onBannerAttachedToView() {
    }
}
