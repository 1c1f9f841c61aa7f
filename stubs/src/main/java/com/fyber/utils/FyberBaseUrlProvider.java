/* Stand-in for the offer-wall SDK's FyberBaseUrlProvider (the maker's offer-wall SDK); only the members this project calls.
 * Gives a placeholder URL whose last path segment is the key; the HttpClient request overrider points it elsewhere. */
package com.fyber.utils;

public class FyberBaseUrlProvider {
    public static String getBaseUrl(String key) {
        return "https://offerwall.example/" + key;
    }
}
