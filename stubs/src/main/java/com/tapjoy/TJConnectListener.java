/* Stand-in for the Tapjoy SDK's TJConnectListener (ad SDK); only the members this project calls. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
