/*
 * Screen facts of the device the SDK runs on: size, density, orientation, tablet or phone, and dp
 * to pixel conversion.
 */
package com.fyber.fairbid.internal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Each getter reads the context's resources afresh, so the values follow configuration changes
 * such as rotation.
 */
public class ScreenUtils {
    private final Context context;

    public ScreenUtils(Context context) {
        this.context = context;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public boolean isTablet() {
        // Smallest width does not change with orientation, so a device is classed the same way in
        // portrait and in landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public float getScreenDensity() {
        return metrics().density;
    }

    public int getScreenOrientation() {
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel. At a density of 2.75, 16 dp becomes 44 px and 1 dp becomes
        // 3 px.
        return Math.round(dp * getScreenDensity());
    }

    public int pxToDp(int px) {
        return Math.round(px / getScreenDensity());
    }
}
