/*
 * The ironSource SDK initializer the ironSource adapter holds; the adapter makes its ironSource
 * calls directly, so it carries nothing.
 */
package com.fyber.fairbid

internal object IronSourceSdkInitializer
