/* Stand-in for the HyprMX SDK's HyprMXIf (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.core;

public interface HyprMXIf {
    interface HyprMXInitializationListener {
        void onInitialized(InitResult result);
    }
}
