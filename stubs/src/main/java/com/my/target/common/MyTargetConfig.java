/* Stand-in for the myTarget SDK's MyTargetConfig (ad SDK); only the members this project calls. */
package com.my.target.common;

public final class MyTargetConfig {
    private final String[] testDevices;

    private MyTargetConfig(String[] testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private String[] testDevices = new String[0];

        public Builder from(MyTargetConfig config) {
            if (config != null) {
                this.testDevices = config.testDevices;
            }
            return this;
        }

        public Builder withTestDevices(String... testDevices) {
            this.testDevices = testDevices;
            return this;
        }

        public MyTargetConfig build() {
            return new MyTargetConfig(testDevices);
        }
    }
}
