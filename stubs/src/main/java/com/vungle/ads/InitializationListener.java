/* Stand-in for the Liftoff Monetize (Vungle) SDK's InitializationListener (ad SDK); only the members this project calls. */
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError error);
}
