/* Stand-in for the BidMachine SDK's AuctionResult (ad SDK); only the members this project calls. */
package io.bidmachine.models;

public interface AuctionResult {
    double getPrice();
}
