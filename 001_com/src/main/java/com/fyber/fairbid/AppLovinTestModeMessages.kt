/*
 * Chooses the AppLovin test-mode status message from a fixed table keyed by three facts: the state
 * the SDK started in, whether the latest test-mode setting is on, and whether a Google advertising
 * ID is known. getTestModeMessage builds that key, fills the ID into the chosen template, and
 * returns the text paired with the template's flag. Any combination missing from the table falls
 * back to a generic message with flag false.
 */
package com.fyber.fairbid

internal object AppLovinTestModeMessages {
    /**
     * The table lists all sixteen combinations of four states and two booleans. In each pair, the
     * ID-present entry holds a %s placeholder and the ID-absent entry holds none, so a null ID is
     * never printed. The flag is true for NOT_STARTED_YET with the latest setting on and for every
     * SDK_STARTED_WITH_TEST_MODE_ON entry. It is false everywhere else.
     */
    private val messages = mapOf(
        TestModeStateConstraints(
            AppLovinTestModeState.NOT_STARTED_YET,
            true,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s",
            flag = true
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.NOT_STARTED_YET,
            true,
            false
        ) to MessageTemplate(
            format = "google Ad Id is not available yet or is not accessible on this device, test mode may not work",
            flag = true
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.NOT_STARTED_YET,
            false,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.NOT_STARTED_YET,
            false,
            false
        ) to MessageTemplate(
            format = "google Ad Id is not available yet",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_OFF,
            true,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s\nIn order to enable test mode, the app must be restarted",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_OFF,
            true,
            false
        ) to MessageTemplate(
            format = "In order to enable test mode, the app must be restarted",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_OFF,
            false,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s\n" +
                    "SDK was already started and test mode was not enabled",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_OFF,
            false,
            false
        ) to MessageTemplate(
            format = "SDK was already started and test mode was not enabled",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON,
            true,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s (SDK was already started and test mode was enabled)",
            flag = true
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON,
            true,
            false
        ) to MessageTemplate(
            format = "Test mode should be on but there is no google Ad Id available right now",
            flag = true
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON,
            false,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s\n" +
                    "In order to disable test mode, the app must be restarted",
            flag = true
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON,
            false,
            false
        ) to MessageTemplate(
            format = "Test mode should be on but there is no google Ad Id available right now\n" +
                    "In order to disable test mode, the app must be restarted",
            flag = true
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE,
            true,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s\n" +
                    "In order to enable test mode, the app must be restarted\n" +
                    "(the google Ad Id was not available when Applovin started)",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE,
            true,
            false
        ) to MessageTemplate(
            format = "google Ad Id is not available yet or is not accessible on this device, test mode will not work\n" +
                    "In order to enable test mode, the app must be restarted",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE,
            false,
            true
        ) to MessageTemplate(
            format = "google Ad Id: %s\n" +
                    "SDK was already started and test mode was not enabled\n" +
                    "(the google Ad Id was not available when Applovin started)",
            flag = false
        ),
        TestModeStateConstraints(
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE,
            false,
            false
        ) to MessageTemplate(
            format = "SDK was already started and test mode was not enabled\n" +
                    "(the google Ad Id was not available when Applovin started)",
            flag = false
        )
    )

    /**
     * The key's last field is only gaid != null, so the ID's content never changes which template
     * is chosen. A lookup hits only when the built key equals a table key field by field. The
     * second argument maps to the key's middle boolean.
     */
    internal fun getTestModeMessage(
        appLovinStartedWithTestMode: AppLovinTestModeState,
        isLatestTestModeValueOn: Boolean,
        gaid: String?
    ) =
        messages[
            TestModeStateConstraints(
                appLovinStartedWithTestMode,
                isLatestTestModeValueOn,
                gaid != null
            )
        ]?.let {
            // Example: SDK_STARTED_WITH_TEST_MODE_OFF, latest setting on and gaid "abc" give
            // "google Ad Id: abc" followed by the restart line, paired with false. Templates
            // without %s ignore the extra argument, so passing a null gaid to them still formats.
            it.format.format(gaid) to it.flag
        } ?: ("No information available for the current Applovin test mode state." to false)
}
