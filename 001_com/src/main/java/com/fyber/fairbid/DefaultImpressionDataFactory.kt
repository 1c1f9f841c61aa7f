/*
 * The factory of placeholder impression data, under the name the public BannerView uses.
 */
package com.fyber.fairbid

internal typealias DefaultImpressionDataFactory = ImpressionDataFactory2
