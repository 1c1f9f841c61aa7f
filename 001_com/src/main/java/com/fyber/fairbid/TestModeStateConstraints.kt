/*
 * Groups the three test-mode conditions into one value with equality.
 */
package com.fyber.fairbid

data class TestModeStateConstraints(
    val applovinStartedWithTestMode: AppLovinTestModeState,
    val isLatestTestModeValueOn: Boolean,
    val isGaidAccessible: Boolean
)
