/*
 * The banner settings carried by a mediation request: size, adaptive height, screen position
 * (a Gravity value, bottom unless set), an optional container view the banner goes into, and
 * the refresh mode. Java so that both getter calls and property reads reach the same fields.
 */
package com.fyber.fairbid.ads.banner.internal;

import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.banner.BannerSize;

public final class InternalBannerOptions {
    private BannerSize bannerSize = BannerSize.SMART;
    private boolean adaptive = false;
    private int position = Gravity.BOTTOM;
    @Nullable
    private ViewGroup container;
    private BannerOptions.RefreshMode refreshMode = BannerOptions.RefreshMode.AUTO;

    public BannerSize getBannerSize() {
        return bannerSize;
    }

    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Nullable
    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(@Nullable ViewGroup container) {
        this.container = container;
    }

    public BannerOptions.RefreshMode getRefreshMode() {
        return refreshMode;
    }

    public void setRefreshMode(BannerOptions.RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
    }

    /**
     * Whether the other options ask for the same banner, so that only its place on screen
     * differs and the shown banner can be moved instead of replaced.
     */
    public boolean equalsExceptPositionOrContainer(@Nullable InternalBannerOptions other) {
        return other != null
                && bannerSize == other.bannerSize
                && adaptive == other.adaptive
                && refreshMode == other.refreshMode;
    }
}
