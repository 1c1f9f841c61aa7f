/* Stand-in for the Mintegral SDK's CampaignEx (ad SDK): the campaign data the project's ad-transparency code reads. */
package com.mbridge.msdk.foundation.entity;

/**
 * Nothing in this stub sets these fields, so each getter gives null or 0, while the SDK fills a
 * campaign from the ad it served.
 */
public class CampaignEx {
    private String packageName;
    private String appName;
    private String iconUrl;
    private String imageUrl;
    private long creativeId;
    private String clickURL;
    private String videoUrlEncode;
    private String campaignUnitId;
    private String placementId;
    private long vidCrtvId;

    public String getPackageName() { return packageName; }
    public String getAppName() { return appName; }
    public String getIconUrl() { return iconUrl; }
    public String getImageUrl() { return imageUrl; }
    public long getCreativeId() { return creativeId; }
    public String getClickURL() { return clickURL; }
    public String getVideoUrlEncode() { return videoUrlEncode; }
    public String getCampaignUnitId() { return campaignUnitId; }
    public String getPlacementId() { return placementId; }
    public long getVidCrtvId() { return vidCrtvId; }
}
