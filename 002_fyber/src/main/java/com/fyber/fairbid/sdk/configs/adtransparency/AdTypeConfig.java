/*
 * Holds one ad type's transparency settings: an enabled flag and a nested WebView interceptor
 * config, both copied from JSON into the inherited value store and then read back into final
 * fields.
 */
package com.fyber.fairbid.sdk.configs.adtransparency;

import com.fyber.fairbid.ValueStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class AdTypeConfig extends ValueStore {
    @NotNull
    public final WebViewInterceptorConfig webViewInterceptor;
    public final boolean enabled;

    public AdTypeConfig(JSONObject json) {
        JSONObject source = json;
        if (source != null) {
            // optBoolean gives false for a missing or non-boolean key, and false is also the
            // fallback passed when reading back for a null input.
            this.put$fairbid_sdk_release("enabled", source.optBoolean("enabled", false));
            this.put$fairbid_sdk_release("webview_interceptor", source.optJSONObject("webview_interceptor"));
        }

        this.enabled = (Boolean) this.get$fairbid_sdk_release("enabled", false);
        this.webViewInterceptor = WebViewInterceptorConfig.WebViewInterceptorConfigFactory
                .create((JSONObject) this.get$fairbid_sdk_release("webview_interceptor"));
    }

    public static final class AdTypeConfigFactory {
        @NotNull
        public static AdTypeConfig create(@Nullable JSONObject json) {
            return new AdTypeConfig(json);
        }
    }
}
