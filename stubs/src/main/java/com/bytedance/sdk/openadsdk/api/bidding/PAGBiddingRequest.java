/* Stand-in for the Pangle SDK's PAGBiddingRequest (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.bidding;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;

public class PAGBiddingRequest {
    private String slotId;
    private PAGBannerSize bannerSize;

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setBannerSize(PAGBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /** The slot id and banner size, as the stand-in's bidding token uses them. */
    public String describe() {
        return (slotId == null ? "" : slotId) + (bannerSize == null ? "" : ":" + bannerSize);
    }
}
