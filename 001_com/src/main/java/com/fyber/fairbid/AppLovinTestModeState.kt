/*
 * How the AppLovin SDK was started with respect to test mode: not yet, with test mode on (the
 * advertising ID registered as test device), with test mode on but no advertising ID available, or
 * with test mode off.
 */
package com.fyber.fairbid

enum class AppLovinTestModeState {
    NOT_STARTED_YET,
    SDK_STARTED_WITH_TEST_MODE_ON,
    SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE,
    SDK_STARTED_WITH_TEST_MODE_OFF,
}
