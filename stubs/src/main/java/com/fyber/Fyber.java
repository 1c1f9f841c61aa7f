/* Stand-in for the offer-wall SDK's Fyber entry point (the maker's offer-wall SDK); only the members this project calls.
 * start() sets the SDK credentials that Fyber.getConfigs() then reports; before it they are SdkCredentials.EMPTY. */
package com.fyber;

import android.app.Activity;

import com.fyber.fairbid.SdkCredentials;

public class Fyber {
    private static volatile Configurations configs = new Configurations(SdkCredentials.EMPTY);

    private final String appId;
    private String securityToken;
    private String userId;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("App id cannot be null nor empty.");
        }
        if (activity == null) {
            throw new IllegalArgumentException("Activity reference cannot be null.");
        }
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Fyber withoutAdId() {
        return this;
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public void start() {
        SdkCredentials.Builder builder = new SdkCredentials.Builder(appId).setUserId(userId);
        builder.securityToken = securityToken;
        configs = new Configurations(new SdkCredentials(builder));
    }

    public static Configurations getConfigs() {
        return configs;
    }
}
