/*
 * Builds the ad transparency settings from a JSON object: the interstitial, rewarded and banner
 * sub-objects are copied into the inherited value store, then read back, and each is turned into
 * an AdTypeConfig through its factory. A null input skips the copy step, but all three fields are
 * still built.
 */
package com.fyber.fairbid.sdk.configs.adtransparency;

import com.fyber.fairbid.ValueStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class AdTransparencyConfig extends ValueStore {

    @NotNull
    public final AdTypeConfig interstitial;
    @NotNull
    public final AdTypeConfig rewarded;
    @NotNull
    public final AdTypeConfig banner;

    public AdTransparencyConfig(JSONObject json) {
        JSONObject source = json;
        if (source != null) {
            // optJSONObject yields null for a missing key or a non-object value, so such entries
            // reach AdTypeConfig as null.
            this.put$fairbid_sdk_release("interstitial", source.optJSONObject("interstitial"));
            this.put$fairbid_sdk_release("rewarded", source.optJSONObject("rewarded"));
            this.put$fairbid_sdk_release("banner", source.optJSONObject("banner"));
        }

        this.interstitial = AdTypeConfig.AdTypeConfigFactory.create((JSONObject) this.get$fairbid_sdk_release("interstitial"));
        this.rewarded = AdTypeConfig.AdTypeConfigFactory.create((JSONObject) this.get$fairbid_sdk_release("rewarded"));
        this.banner = AdTypeConfig.AdTypeConfigFactory.create((JSONObject) this.get$fairbid_sdk_release("banner"));
    }

    public static final class AdTransparencyConfigFactory {
        @NotNull
        public static AdTransparencyConfig create(@Nullable JSONObject json) {
            return new AdTransparencyConfig(json);
        }
    }
}
