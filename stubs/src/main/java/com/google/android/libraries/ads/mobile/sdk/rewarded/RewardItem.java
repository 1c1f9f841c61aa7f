/* Stand-in for Google's next-gen mobile ads SDK RewardItem (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface RewardItem {
    int getAmount();
}
