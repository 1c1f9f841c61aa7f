/* Stand-in for the Ogury SDK's (older API) OguryOptinVideoAdListener (ad SDK); only the members this project calls. */
package com.ogury.ed;

public interface OguryOptinVideoAdListener extends OguryAdListener {
    void onAdRewarded(OguryReward reward);
}
