/* Stand-in for the Unity Ads SDK's BannerErrorInfo (ad SDK); only the members this project calls. */
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final BannerErrorCode errorCode;
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
