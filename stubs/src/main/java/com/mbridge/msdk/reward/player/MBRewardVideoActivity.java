/* Stand-in for the Mintegral SDK's MBRewardVideoActivity (ad SDK): the full-screen Activity whose campaign the
 * project reads by reflection (getCampaignEx). */
package com.mbridge.msdk.reward.player;

import android.app.Activity;

import com.mbridge.msdk.foundation.entity.CampaignEx;

public class MBRewardVideoActivity extends Activity {
    private CampaignEx campaignEx;

    private CampaignEx getCampaignEx() {
        return campaignEx;
    }
}
