/*
 * Immutable holder for one bid's JSON, string metadata and price; the map and JSON references are
 * stored as given, not copied.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

public final class BidResponse {

    public final JSONObject json;
    public final Map<String, String> metadata;
    public final double price;

    public BidResponse(@NonNull JSONObject json, Map<String, String> metadata, double price) {
        this.json = json;
        this.metadata = metadata;
        this.price = price;
    }
}
