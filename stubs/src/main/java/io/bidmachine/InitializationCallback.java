/* Stand-in for the BidMachine SDK's InitializationCallback (ad SDK); only the members this project calls. */
package io.bidmachine;

public interface InitializationCallback {
    void onInitialized();
}
