/*
 * The Bigo Ads SDK wrapper the Bigo adapter and its loaders hold; they make their Bigo calls
 * directly, so it carries nothing.
 */
package com.fyber.fairbid

object BigoAdsApiWrapper
