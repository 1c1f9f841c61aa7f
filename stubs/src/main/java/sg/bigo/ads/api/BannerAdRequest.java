/* Stand-in for the Bigo Ads SDK's BannerAdRequest (ad SDK); only the members this project calls. */
package sg.bigo.ads.api;

public class BannerAdRequest {
    private final String slotId;
    private final AdSize[] adSizes;
    private final String bid;

    private BannerAdRequest(Builder builder) {
        this.slotId = builder.slotId;
        this.adSizes = builder.adSizes;
        this.bid = builder.bid;
    }

    String getSlotId() {
        return slotId;
    }

    AdSize[] getAdSizes() {
        return adSizes;
    }

    public static class Builder {
        private String slotId;
        private AdSize[] adSizes = new AdSize[0];
        private String bid;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAdSizes(AdSize... adSizes) {
            this.adSizes = adSizes;
            return this;
        }

        public Builder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(this);
        }
    }
}
