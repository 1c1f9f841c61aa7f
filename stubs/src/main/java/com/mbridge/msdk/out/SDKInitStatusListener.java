/* Stand-in for the Mintegral SDK's SDKInitStatusListener (ad SDK); only the members this project calls. */
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMessage);
}
