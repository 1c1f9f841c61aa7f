/* Stand-in for Google Mobile Ads' RewardItem (ad SDK); only the members this project calls. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
