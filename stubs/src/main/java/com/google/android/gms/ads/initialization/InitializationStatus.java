/* Stand-in for Google Mobile Ads' InitializationStatus (ad SDK); only the members this project calls. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
