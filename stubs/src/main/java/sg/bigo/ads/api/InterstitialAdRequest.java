/* Stand-in for the Bigo Ads SDK's InterstitialAdRequest (ad SDK); only the members this project calls. */
package sg.bigo.ads.api;

public class InterstitialAdRequest {
    private final String slotId;
    private final String bid;

    private InterstitialAdRequest(Builder builder) {
        this.slotId = builder.slotId;
        this.bid = builder.bid;
    }

    String getSlotId() {
        return slotId;
    }

    public static class Builder {
        private String slotId;
        private String bid;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(this);
        }
    }
}
