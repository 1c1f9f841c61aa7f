/* Stand-in for the Unity Ads SDK's IUnityAdsInitializationListener (ad SDK); only the members this project calls. */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
