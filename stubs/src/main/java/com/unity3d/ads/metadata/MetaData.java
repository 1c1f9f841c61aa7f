/* Stand-in for the Unity Ads SDK's MetaData (ad SDK); only the members this project calls.
 * Values are collected by set; commit hands them to the SDK, which here prints them. */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        System.out.println("Unity Ads MetaData committed: " + values);
    }
}
