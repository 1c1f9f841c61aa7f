/*
 * Holds the WebView interceptor delay, copied from JSON into the inherited value store and read
 * back as a long.
 */
package com.fyber.fairbid.sdk.configs.adtransparency;

import com.fyber.fairbid.ValueStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class WebViewInterceptorConfig extends ValueStore {
    public final long delay;

    public WebViewInterceptorConfig(JSONObject json) {
        JSONObject source = json;
        if (source != null) {
            this.put$fairbid_sdk_release("delay", source.optLong("delay", 2000L));
        }

        // 2000 is both the JSON default and the fallback passed to the store; reading through
        // Number and longValue accepts whichever boxed numeric type the store holds.
        this.delay = ((Number) this.get$fairbid_sdk_release("delay", 2000L)).longValue();
    }

    public static final class WebViewInterceptorConfigFactory {
        @NotNull
        public static WebViewInterceptorConfig create(@Nullable JSONObject json) {
            return new WebViewInterceptorConfig(json);
        }
    }
}
