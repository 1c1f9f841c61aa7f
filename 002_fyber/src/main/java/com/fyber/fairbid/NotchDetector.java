package com.fyber.fairbid;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

public final class NotchDetector {
    public static boolean hasNotch(@NonNull Context context) {
        boolean result = false;
        // From Android P (API 28) onward this always reports false.
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }
        // Below Android P, Huawei devices report the notch through a vendor utility class
        try {
            Class<?> notchUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            result = (Boolean) notchUtil.getMethod("hasNotchInScreen").invoke(notchUtil);
        } catch (Throwable ignored) {
        }
        return result;
    }
}
