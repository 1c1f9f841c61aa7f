/* Stand-in for the Unity Ads SDK's MetaData (ad SDK); only the members this project calls.
 * Values are collected by set and kept by commit, which prints what it keeps. */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
        System.out.println("Unity Ads MetaData committed: " + values);
    }
}
