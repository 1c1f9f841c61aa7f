/*
 * Holds two precompiled regexes. One captures the text after "location=" up to the next comma. The
 * other captures the text inside AdUnit(...), greedily up to the last closing parenthesis.
 */
package com.fyber.fairbid

import java.util.regex.Pattern

object ResponsePatterns {

    @JvmField
    val LOCATION_PATTERN: Pattern = Pattern.compile("location=([^,]+)")

    @JvmField
    val AD_UNIT_PATTERN: Pattern = Pattern.compile("AdUnit\\((.*)\\)")
}
