/* Stand-in for the myTarget SDK's MyTargetUtils (ad SDK); only the members this project calls.
 * The instance id is derived from the app's package name. */
package com.my.target.common;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MyTargetUtils {
    private MyTargetUtils() {
    }

    public static Map<String, String> collectInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("instance_id",
                UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8)).toString());
        return info;
    }
}
