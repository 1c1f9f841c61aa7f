/*
 * Defines four public string constants, all keys beginning with fairbid.exchange, for test
 * environment settings.
 */
package com.fyber.fairbid.vamp;

public class MockDefines {
    public static final String TEST_ENVIRONMENT_EXCHANGE_ENDPOINT = "fairbid.exchange.endpoint";
    /**
     * These three keys share the nested testEnvironmentConfiguration prefix; the endpoint key does
     * not.
     */
    public static final String TEST_ENVIRONMENT_PMN_TEST_MODE = "fairbid.exchange.testEnvironmentConfiguration.pmnTestMode";
    public static final String TEST_ENVIRONMENT_PORTAL = "fairbid.exchange.testEnvironmentConfiguration.portal";
    public static final String TEST_ENVIRONMENT_RESPONSE = "fairbid.exchange.testEnvironmentConfiguration.response";
}
