/* Stand-in for the Liftoff Monetize (Vungle) SDK's AdPayload (ad SDK): the ad data the project's ad-transparency code
 * reads from a shown ad; only the members it reads. */
package com.vungle.ads.internal.model;

/**
 * Nothing in this stub ever assigns these fields, so every getter returns null (or false) unless
 * something sets them from outside, unlike the SDK's model of a served ad.
 */
public class AdPayload {
    public static class AdUnit {
        private String advAppId;
        private String adMarketId;
        private String id;
        private String vmURL;
        private Boolean clickCoordinatesEnabled;
        private Boolean adLoadOptimizationEnabled;
        private Object adSizeInfo;
        private String callToActionUrl;
        private String campaign;

        public String getAdvAppId() { return advAppId; }
        public String getAdMarketId() { return adMarketId; }
        public String getId() { return id; }
        public String getVmURL() { return vmURL; }
        public Boolean getClickCoordinatesEnabled() { return clickCoordinatesEnabled; }
        public Boolean getAdLoadOptimizationEnabled() { return adLoadOptimizationEnabled; }
        public Object getAdSizeInfo() { return adSizeInfo; }
        public String getCallToActionUrl() { return callToActionUrl; }
        public String getCampaign() { return campaign; }
    }

    private String placementId;
    private AdUnit adUnit;
    private String creativeId;
    private String appId;

    public String placementId() {
        return placementId;
    }

    public AdUnit adUnit() {
        return adUnit;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String appId() {
        return appId;
    }
}
