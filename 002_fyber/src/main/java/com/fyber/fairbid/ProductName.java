package com.fyber.fairbid;

/**
 * <p>Enum defining the different products that are part of the SDK.</p>
 */
public enum ProductName {
    /**
     * FairBid ad monetization enumeration
     */
    FAIRBID("FairBid"),
    /**
     * Offer Wall product enumeration
     */
    OFFERWALL("Offer Wall");

    /**
     * The display name is discarded; no field keeps it.
     */
    private ProductName(String name) {
    }
}
