/*
 * Supplies the time zone ID, read once at construction, and a timestamp in whole seconds.
 */
package com.fyber.fairbid;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class TimeParameters implements ParametersSource {
    public final HashMap parameters;

    public TimeParameters() {
        HashMap hashMap = new HashMap(2);
        this.parameters = hashMap;
        hashMap.put("timezone_id", TimeZone.getDefault().getID());
    }

    @Override
    public final synchronized Map<String, String> getParameters() {
        // Milliseconds are divided down to seconds, so 12345 ms becomes "12"; the same map object
        // is returned each time, and later calls overwrite its timestamp.
        this.parameters.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return this.parameters;
    }
}
