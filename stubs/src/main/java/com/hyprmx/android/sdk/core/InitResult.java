/* Stand-in for the HyprMX SDK's InitResult (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.core;

public class InitResult {
    private final boolean success;

    public InitResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
