/* Stand-in for Google's next-gen mobile ads SDK InitializationStatus (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.initialization;

import java.util.Map;

public interface InitializationStatus {
    long getTotalLatency();

    Map<String, Object> getAdapterStatusMap();
}
