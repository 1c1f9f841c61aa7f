/*
 * The nullable-Boolean-to-int encoding (1, 0, -1 for no value) under the name the auction
 * request's privacy section uses for consents.
 */
package com.fyber.fairbid

internal typealias ConsentConverter = BooleanConverter
