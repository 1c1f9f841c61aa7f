/* Stand-in for the Unity Ads SDK's BannerErrorCode (ad SDK); only the members this project calls. */
package com.unity3d.services.banners;

public enum BannerErrorCode {
    NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL
}
