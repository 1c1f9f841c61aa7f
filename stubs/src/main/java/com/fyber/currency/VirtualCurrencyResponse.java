/* Stand-in for the offer-wall SDK's VirtualCurrencyResponse (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber.currency;

public class VirtualCurrencyResponse {
    private final double deltaOfCoins;
    private final String latestTransactionId;
    private final String currencyId;
    private final String currencyName;
    private final boolean isDefault;

    public VirtualCurrencyResponse(double deltaOfCoins, String latestTransactionId, String currencyId,
                                   String currencyName, boolean isDefault) {
        this.deltaOfCoins = deltaOfCoins;
        this.latestTransactionId = latestTransactionId;
        this.currencyId = currencyId;
        this.currencyName = currencyName;
        this.isDefault = isDefault;
    }

    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }

    public String getLatestTransactionId() {
        return latestTransactionId;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
