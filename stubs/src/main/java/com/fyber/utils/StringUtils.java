/* Stand-in for the offer-wall SDK's StringUtils (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber.utils;

public class StringUtils {
    public static boolean nullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean notNullNorEmpty(String value) {
        return !nullOrEmpty(value);
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
