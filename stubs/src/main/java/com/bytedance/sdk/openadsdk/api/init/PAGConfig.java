/* Stand-in for the Pangle SDK's PAGConfig (ad SDK); only the members this project calls.
 * It keeps the personalized-ads consent it is given, which paConsent() reads back. */
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    private static int paConsent = -1;
    private static int gdprConsent = -1;

    private final String appId;

    private PAGConfig(Builder builder) {
        this.appId = builder.appId;
    }

    /** Stand-in only: the personalized-ads consent last set (-1 when none). */
    public static int paConsent() {
        return paConsent;
    }

    public static void setPAConsent(int consent) {
        paConsent = consent;
    }

    public static void setGDPRConsent(int consent) {
        gdprConsent = consent;
    }

    public static class Builder {
        private String appId;
        private boolean supportMultiProcess;
        private boolean useTextureView;
        private String userData;
        private int childDirected = -1;
        private int doNotSell = -1;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            this.supportMultiProcess = support;
            return this;
        }

        public Builder useTextureView(boolean use) {
            this.useTextureView = use;
            return this;
        }

        public Builder setUserData(String userData) {
            this.userData = userData;
            return this;
        }

        /**
         * This writes the same static field that setPAConsent and paConsent use, so it takes
         * effect at once, before build().
         */
        public Builder setPAConsent(int consent) {
            paConsent = consent;
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            gdprConsent = consent;
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public Builder setDoNotSell(int doNotSell) {
            this.doNotSell = doNotSell;
            return this;
        }

        /**
         * Only appId reaches the config; the other builder settings are dropped.
         */
        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
